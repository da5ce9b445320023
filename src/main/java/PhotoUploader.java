/*
 * Takes a photo and sends it to a server. startCamera shows a live preview form; the capture
 * command takes a snapshot; a name form and then a network form follow; and the send command
 * starts run on a new thread to POST the data. Every form goes into the shared form field,
 * commandAction ignores any other displayable, and state tells the Back command which step is
 * showing. buildPayload packs the login settings, the name and the image into payload once, and
 * that encrypted array is resent on every retry after a failed upload.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// UI state: camera preview, name input form, network choice form
public final class PhotoUploader implements CommandListener, Runnable {
    public Form form;
    public TextField nameField;
    public ChoiceGroup networkChoice;
    public Player player;
    public VideoControl videoControl = null;
    public byte[] snapshot;
    public String photoName;
    public byte[] payload; //upload POST body
    public int networkIndex; //selected network
    public byte state;       // 0=camera, 1=name form, 2=network form

    /**
     * Any exception, including the lack of a camera, closes the player, restores the game screen
     * and queues a failure message; state ends at 0 in both outcomes.
     */
    public final void startCamera() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            if (videoControl != null) {
                form = new Form("拍照"); //$NON-NLS-1$
                Item videoItem = (Item) videoControl.initDisplayMode(
                    VideoControl.USE_GUI_PRIMITIVE, null);
                videoItem.setLayout(Item.LAYOUT_CENTER);
                form.append(videoItem);
                form.addCommand(new Command("拍照", Command.OK, 1)); //$NON-NLS-1$
                form.addCommand(new Command("返回", Command.BACK, 1)); //$NON-NLS-1$
                form.setCommandListener(this);
                App.setDisplay(form);
                player.start();
            }
            videoControl.setVisible(true);
        } catch (Exception exception) {
            if (player != null) {
                player.close();
            }
            App.setDisplay(App.instance);
            App.eventQueue.addElement("<pmg>调用照像功能失败"); //$NON-NLS-1$
        }
        state = 0; //camera state
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == form) {
            // From the network form, Back returns to naming with the name already entered; from
            // the camera or name form it closes the player and leaves.
            if ("返回".equals(command.getLabel())) { //$NON-NLS-1$
                if (state == 2) {
                    //back to name form
                    showNameForm("请为照片命名(4~16字)", photoName); //$NON-NLS-1$
                } else {
                    //exit to Game Screen, releasing the camera
                    player.close();
                    App.setDisplay(App.instance);
                    App.loadingProgress = -1;
                }
            } else if ("拍照".equals(command.getLabel())) { //$NON-NLS-1$
                try {
                    // Asks for a 160x120 PNG; the bytes stay in snapshot until buildPayload reads
                    // them.
                    snapshot = videoControl.getSnapshot("encoding=png&width=160&height=120"); //$NON-NLS-1$
                    //next to name form
                    showNameForm("请为照片命名(4~16字)", photoName); //$NON-NLS-1$
                } catch (MediaException me) {
                    player.close();
                    App.setDisplay(App.instance); //back to GameScreen
                    App.eventQueue.addElement("<pmg>对不起，拍照失败"); //$NON-NLS-1$
                }
            } else if ("确定".equals(command.getLabel())) { //$NON-NLS-1$
                photoName = nameField.getString();
                // A name under 4 characters shows the form again with the entered text; the limit
                // of 16 comes from the text field's maximum size.
                if (photoName.length() < 4) {
                    showNameForm("您输入的名字太短了(4~16字)！！！", photoName); //$NON-NLS-1$
                } else {
                    //next to network form
                    showNetworkForm("请选择网络连接", 0, false); //$NON-NLS-1$
                }
            } else if ("发送".equals(command.getLabel())) { //$NON-NLS-1$
                networkIndex = networkChoice.getSelectedIndex();
                // The camera is released before uploading, and the network form reached after a
                // failure sends through this same branch again.
                player.close();
                // Built only on the first send, so later retries resend the same encrypted bytes.
                if (payload == null) {
                    buildPayload();
                }
                if (payload != null) {
                    App.loadingProgress = 1; //upload in progress
                    new Thread(this).start();
                } else {
                    App.loadingProgress = -1;
                    App.eventQueue.addElement("<pmg>准备数据出现错误");  //$NON-NLS-1$
                }
                App.setDisplay(App.instance);  //back to GameScreen
            } else if ("放弃".equals(command.getLabel())) { //$NON-NLS-1$
                App.loadingProgress = -1; //done
                App.setDisplay(App.instance); //back to GameScreen
            }
        }
    }

    private void showNameForm(String title, String initialName) {
        form = new Form("");
        nameField = new TextField(title, "", 16, TextField.ANY);
        if (initialName != null) {
            nameField.setString(initialName);
        }
        form.append(nameField);
        form.addCommand(new Command("确定", Command.OK, 1));  //$NON-NLS-1$
        form.addCommand(new Command("返回", Command.BACK, 1)); //$NON-NLS-1$
        form.setCommandListener(this);
        App.setDisplay(form);
        state = 1;
    }

    private void showNetworkForm(String title, int selectedIndex, boolean showDelete) {
        form = new Form("");
        String[] choices = {"网络A", "网络B"}; //$NON-NLS-1$
        networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, choices, null);
        // With 0 or 1 passed in, exactly one of the two choices starts selected.
        networkChoice.setSelectedIndex(0, selectedIndex == 0);
        networkChoice.setSelectedIndex(1, selectedIndex == 1);
        form.append(networkChoice);
        form.addCommand(new Command("发送", Command.OK, 1)); //$NON-NLS-1$
        // After a failed upload, a give-up command replaces Back, which in state 2 would reopen
        // the name form.
        if (showDelete) {
            form.addCommand(new Command("放弃", Command.BACK, 1)); //$NON-NLS-1$
        } else {
            form.addCommand(new Command("返回", Command.BACK, 1)); //$NON-NLS-1$
        }
        form.setCommandListener(this);
        App.setDisplay(form);
        state = 2;
    }


    /**
     * Runs on the thread started by the send command; loadingProgress stays 1 unless the upload
     * succeeds.
     */
    public final void run() {
        HttpConnection connection = null;
        OutputStream outputStream = null;
        String uploadUrl = App.getSetting("photo"); //$NON-NLS-1$ upload photo server
        String hostName = null;
        int hostEnd = uploadUrl.indexOf("/", 8); //$NON-NLS-1$ get host name
        if (hostEnd > 0) {
            hostName = uploadUrl.substring(7, hostEnd);
        } else {
            hostName = uploadUrl.substring(7);
        }

        // Read for network 0 only; a missing setting falls back to the fixed address below.
        String serverIP = App.getSetting("proxy"); //$NON-NLS-1$ the WAP proxy
        if (serverIP == null) {
            serverIP = "10.0.0.172"; //$NON-NLS-1$
        }
        int port = 80;
        // A setting with no path asks for "/". The path keeps its leading "/", which separates it
        // from the port in the proxy URL below.
        String path = hostEnd > 0 ? uploadUrl.substring(hostEnd) : "/"; //$NON-NLS-1$ get uri
        String apnUrl = "http://" + serverIP + ":" + port + path; //$NON-NLS-1$

        App.loadingProgress = 1; //upload in progress
        try {
            if (networkIndex == 0) {
                //网络A
                connection = (HttpConnection) Connector.open(apnUrl, Connector.READ_WRITE, true);
                // The request goes to the proxy address, and this header carries the real host
                // name taken from the upload setting.
                connection.setRequestProperty("X-Online-Host", hostName); //$NON-NLS-1$ set target host name
            } else {
                // 网络B
                connection = (HttpConnection) Connector.open(uploadUrl, Connector.READ_WRITE, true);
            }
            setPostHeaders(connection);
            // The length is that of the already encrypted payload.
            connection.setRequestProperty("Content-Length", "" + payload.length); //$NON-NLS-1$ 
            outputStream = connection.openOutputStream();
            outputStream.write(payload);
            outputStream.close();
            int responseCode = connection.getResponseCode();
            // Any 2xx code counts as success; other codes and every exception reopen the network
            // form with the last choice preselected.
            if (responseCode >= 200 && responseCode < 300) {
                App.setDisplay(App.instance); //return to play screen
                App.loadingProgress = -1; //done
                App.eventQueue.addElement("<pmg>照片发送成功"); //$NON-NLS-1$ 
            } else {
                // 失败，重新选择网络
                showNetworkForm("发送失败，请重新选择网络", networkIndex, true); //$NON-NLS-1$
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 失败，重新选择网络
            showNetworkForm("发送失败，请重新选择网络", networkIndex, true); //$NON-NLS-1$
        } finally {
            // Runs on every path, so resources are released even after an exception; errors while
            // closing are dropped.
            try { if (outputStream != null) outputStream.close(); } catch (Exception e) { /* ignore */ }
            try { if (connection != null) connection.close(); } catch (Exception e) { /* ignore */ }
        }
    }

    private static void setPostHeaders(HttpConnection connection) throws IOException {
        connection.setRequestMethod("POST"); //$NON-NLS-1$
        connection.setRequestProperty("Connection", "close"); //$NON-NLS-1$
        connection.setRequestProperty("Pragma", "no-cache"); //$NON-NLS-1$
        connection.setRequestProperty("Content-Type", "application/octet-stream"); //$NON-NLS-1$
        connection.setRequestProperty("accept", "text/plain"); //$NON-NLS-1$
    }

    //user + 0x1D + pwd + 0x1A + name + 0 + lenLow + lenHigh + imageBytes
    private void buildPayload() {
        // A missing user or password leaves payload null, which the send command reports as a data
        // error.
        String user = App.getSetting("usr"); //$NON-NLS-1$
        String password = App.getSetting("pwd"); //$NON-NLS-1$
        if (user == null || password == null) {
            payload = null;
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(user.getBytes("UTF-8")); //$NON-NLS-1$
            baos.write(29); baos.write(password.getBytes("UTF-8")); //$NON-NLS-1$
            baos.write(26); baos.write(photoName.getBytes("UTF-8")); //$NON-NLS-1$
            baos.write(0);  //separator
            // Only the low 16 bits of the length are written, low byte first: a 1000-byte image
            // gives 232 and then 3.
            baos.write(snapshot.length & 255);
            baos.write(snapshot.length >> 8 & 255);
            baos.write(snapshot);
            payload = baos.toByteArray();
            // The whole assembled array is passed to App.encrypt, so the separators and length
            // bytes go with the image.
            App.encrypt(payload);
        } catch (Exception e) {
            payload = null;
        }
    }
}
