/*
 * Runs a client for a conference server: it keeps one TCP connection, sends requests built in
 * reusable outgoing message objects, and lets a reader thread feed each fixed-size incoming block
 * to the holder object for its type. The holders keep the lists the UI shows (user list,
 * conference list, and the on-air, queued, joined and invited lists), and they report back through
 * callbacks that this class registers on them. The usual call order is setDefaultPreferenceValues,
 * login, then the login answer, which asks for the user and conference lists; after that comes
 * either invite, whose create answer sends the add-user batches, or join, whose join answer sends
 * the ready message and starts receiving audio. Audio goes over UDP on ports derived from an
 * active index, with one sending thread and up to three receiving threads, all started and stopped
 * through a single-threaded executor. A closed or failed connection leads to reconnect, which
 * retries login in the background.
 */
package dallera.letstalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * One connection is owned at a time: connect replaces socket, din and dos, and disconnect clears
 * them. Fields are read and written from the caller's thread, AsyncTask workers, the reader thread
 * and the reconnect thread, and only m_processMessageThread is volatile.
 */
public class ConfManager {
    /**
     * Set through setAppForegroundStatus; the reconnect loop keeps running only while this is
     * false.
     */
    private boolean                     m_isAppForeground;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean                     m_isCheckingConnectivity;
    /**
     * True from a successful connect until disconnect. While it is true, login sends its message
     * on the existing socket instead of opening a new one.
     */
    private boolean                     m_isConnected;
    /**
     * Set only by LoginRSWMsgCallback on a successful login answer and cleared by disconnect.
     * login does nothing while it is true, and the reconnect loop ends once it is true.
     */
    private boolean                     m_isLogon;
    /**
     * Set by the reconnect loop when it sees the login succeed again. It is cleared at the start
     * of reconnect and by resetRelogonStatus.
     */
    private boolean                     m_isRelogon;
    /**
     * Set by invite and cleared by join and end. drop and ConfRSWActivateCallback only act while
     * it is true, and end uses it to choose between ending and leaving.
     */
    private boolean                     m_isChairman;
    /**
     * Read from preferences on each login attempt. It picks the login and create-conference login
     * type and decides whether the audio threads start NAT traversal.
     */
    private boolean                     m_isNATed;
    private boolean                     m_isReconnecting;
    private String      m_username;
    private String      m_chairname;
    /**
     * Set by join from a decimal string with its bytes reversed, or by InviteRSWMsgCallback from
     * the create-conference answer, and passed to each NATTraversal.
     */
    private int         m_mcastIP;
    /**
     * Only stored and returned here.
     */
    private HashMap<String, String>     m_incomingCallInfo;
    /**
     * Size of the receive-thread array in RxAudioStreamCallback, so every activeIndex given to it
     * must be 0, 1 or 2 or the array index throws.
     */
    static private final int            MAXACTIVE = 3;
    // Audio streams are started and stopped one at a time, in the order asked.
    static private final Executor       AUDIO_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Indices into the user list saved by invite and read by InviteRSWMsgCallback once the server
     * confirms the new conference.
     */
    private List<Integer>               m_selectionlist;
    public boolean isAppForeground() { return m_isAppForeground; }
    public boolean isRelogon() { return m_isRelogon; }
    /**
     * Asks AudioGrabber statically, so it works without any audio stream running.
     */
    public boolean isAECAvailable() {
        return AudioGrabber.isAECAvailable();
    }
    public boolean isAGCAvailable() {
        return AudioGrabber.isAGCAvailable();
    }
    public boolean isNSAvailable() {
        return AudioGrabber.isNSAvailable();
    }
    /**
     * These four report values copied from the AudioGrabber when a transmit thread starts while a
     * conference audio status callback is registered. They stay false until then.
     */
    public boolean isOptimized() { return m_isOptimized; }
    public boolean isAECON() { return m_isAECON; }
    public boolean isAGCON() { return m_isAGCON; }
    public boolean isNSON() { return m_isNSON; }

    /**
     * Lets the UI consume the relogon signal once, so it acts on a single reconnect only one time.
     */
    public void resetRelogonStatus() { m_isRelogon = false; }
    public void setAppForegroundStatus(boolean status) { m_isAppForeground = status; }

    /**
     * One object per outgoing message type is built once and reused. Setters overwrite what the
     * previous send left, and any field a send does not set keeps its earlier value.
     */
    private C_CONF_ADDUSER              m_C_CONF_ADDUSER = null;
    private C_CONF_UPDATE               m_C_CONF_UPDATE = null;
    private C_CREATE_CONF               m_C_CREATE_CONF = null;
    private C_DROP_CONFUSER             m_C_DROP_CONFUSER = null;
    private C_END_CONF                  m_C_END_CONF = null;
    private C_GET_CONFLIST              m_C_GET_CONFLIST = null;
    private C_GET_USERLIST              m_C_GET_USERLIST = null;
    private C_LEAVE_CONF                m_C_LEAVE_CONF = null;
    private C_PASS_CHG                  m_C_PASS_CHG = null;
    private C_READY_CONF                m_C_READY_CONF = null;
    private C_REQJOIN_CONF              m_C_REQJOIN_CONF = null;
    private C_STS_CHG                   m_C_STS_CHG = null;
    private C_USER_LOGIN                m_C_USER_LOGIN = null;
    /**
     * Holders for incoming message types. Their public lists are handed out by reference through
     * the getters below and are changed in place by the reader thread.
     */
    private S_ACTLIST                   m_S_ACTLIST = null;
    private S_CONF_INVUSER              m_S_CONF_INVUSER = null;
    private S_CONFLIST                  m_S_CONFLIST = null;
    private S_CONF_UPDATE               m_S_CONF_UPDATE = null;
    private S_CREATE_CONF               m_S_CREATE_CONF = null;
    private S_CONF_DROPUSER             m_S_DROP_CONFUSER = null;
    private S_END_CONF                  m_S_END_CONF = null;
    private S_PARLIST                   m_S_PARLIST = null;
    private S_QLIST                     m_S_QLIST = null;
    private S_PASS_CHG                  m_S_PASS_CHG = null;
    private S_REQJOIN_CONF              m_S_REQJOIN_CONF = null;
    private S_USER_LOGIN                m_S_USER_LOGIN = null;
    private S_USERLIST                  m_S_USERLIST = null;
    private S_USERUPDATE                m_S_USERUPDATE = null;

    /**
     * Replaced by connect and set to null by disconnect. Senders pass the current dos to
     * sendMessage, so a send after disconnect passes null.
     */
    private Socket                      socket = null;
    private DataInputStream             din = null;
    private DataOutputStream            dos = null;
    /**
     * The reader thread compares itself with this field to tell a lost connection from one that
     * disconnect or a newer login has replaced. Being volatile makes the null written by
     * disconnect visible to that thread.
     */
    private volatile ProcessMessageThread m_processMessageThread = null;
    /**
     * These callbacks are kept for this class's own use in end, disconnect, the audio threads and
     * the helper callbacks. Others are stored only in the holders.
     */
    private DALLERACallback               m_confUICmdCallback = null;
    private DALLERACallback               m_confUIStatusCallback = null;
    private DALLERACallback               m_confUIAudioStatusCallback = null;
    private DALLERACallback               m_mainUILogoutCallback = null;
    private DALLERACallback               m_mainUIStatusCallback = null;
    private DALLERACallback               m_mainUITabJoinCallback = null;
    private DALLERACallback               m_rxAudioStreamCallback = null;
    private DALLERACallback               m_txAudioStreamCallback = null;
    private boolean                     m_isAECON;
    private boolean                     m_isAGCON;
    private boolean                     m_isNSON;
    private boolean                     m_isOptimized;

    /**
     * Used for system services (connectivity and audio) and for the default shared preferences.
     */
    private Context     m_context;
    private String      m_serverIP;
    /**
     * Conference id kept in wire byte order. 0 means no conference, which is what isInConference
     * tests, and end and a refused join both reset it to 0.
     */
    private short       m_confID = 0;
    /**
     * Computed once in the constructor and sent with each login and to NAT traversal; a later
     * network change does not update it.
     */
    private String      m_localIP;
    /**
     * Users who can still be added to the current conference. InviteRSWMsgCallback fills it from
     * the user list, add and the invite answer remove names, and drop puts matching users back.
     */
    private ArrayList<HashMap<String, String>> m_addUserList;




    /**
     * All message objects must exist before the seven set calls at the end, because those setters
     * write into the holders. The UI callbacks are installed later through the public setters.
     */
    public ConfManager(Context context) {
        m_context = context;
        m_C_CONF_ADDUSER = new C_CONF_ADDUSER();
        m_C_CONF_UPDATE = new C_CONF_UPDATE();
        m_C_CREATE_CONF = new C_CREATE_CONF();
        m_C_DROP_CONFUSER = new C_DROP_CONFUSER();
        m_C_END_CONF = new C_END_CONF();
        m_C_GET_CONFLIST = new C_GET_CONFLIST();
        m_C_GET_USERLIST = new C_GET_USERLIST();
        m_C_LEAVE_CONF = new C_LEAVE_CONF();
        m_C_PASS_CHG = new C_PASS_CHG();
        m_C_READY_CONF = new C_READY_CONF();
        m_C_REQJOIN_CONF = new C_REQJOIN_CONF();
        m_C_STS_CHG = new C_STS_CHG();
        m_C_USER_LOGIN = new C_USER_LOGIN();
        m_S_ACTLIST = new S_ACTLIST();
        m_S_CONF_INVUSER = new S_CONF_INVUSER();
        m_S_CONFLIST = new S_CONFLIST();
        m_S_CONF_UPDATE = new S_CONF_UPDATE();
        m_S_CREATE_CONF = new S_CREATE_CONF();
        m_S_DROP_CONFUSER = new S_CONF_DROPUSER();
        m_S_END_CONF = new S_END_CONF();
        m_S_PARLIST = new S_PARLIST();
        m_S_QLIST = new S_QLIST();
        m_S_PASS_CHG = new S_PASS_CHG();
        m_S_REQJOIN_CONF = new S_REQJOIN_CONF();
        m_S_USER_LOGIN = new S_USER_LOGIN();
        m_S_USERLIST = new S_USERLIST();
        m_S_USERUPDATE = new S_USERUPDATE();
        // Looked up once here, so the address in use at construction is the one sent at every
        // later login.
        m_localIP = getLocalIPv4();
        m_addUserList = new ArrayList<>();
        setConfRSWActivateCallback(new ConfRSWActivateCallback());
        setEndRSWMsgCallback(new EndRSWMsgCallback());
        setInviteRSWMsgCallback(new InviteRSWMsgCallback());
        setJoinRSWMsgCallback(new JoinRSWMsgCallback());
        setLoginRSWMsgCallback(new LoginRSWMsgCallback());
        setRxAudioStreamCallback(new RxAudioStreamCallback());
        setTxAudioStreamCallback(new TxAudioStreamCallback());
    }




    /**
     * Uses a 2000 ms connect timeout and returns false on any IOException, logging it as a login
     * error. The stream fields are only assigned after the connect succeeds.
     */
    private boolean connect(String serverIP, int serverPort) {
        boolean status = false;
        try {
            socket = new Socket();
            socket.setReuseAddress(false);
            socket.connect(new InetSocketAddress(serverIP, serverPort), 2000);
            din = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());
            status = true;
        } catch (IOException e) {
            Log.e("DALLERA", "Login Exception: " + e.getMessage());
        }
        return status;
    }




    /**
     * The flags and m_processMessageThread are cleared before the socket is closed, so the reader
     * thread, whose blocking read ends when the socket closes, no longer matches the field and
     * does not call reconnect. Audio threads are stopped through their callbacks, which queue the
     * work on AUDIO_EXECUTOR, and the logout callback gets the given status text, for example
     * "Logged out" or "Lost connection to server".
     */
    public void disconnect(String status) {
        m_isLogon = false;
        m_isConnected = false;
        m_processMessageThread = null;
        din = null;
        dos = null;
        try {
            if (socket != null) {
                socket.close();
            }
            socket = null;
        } catch (IOException e) {
            Log.e("DALLERA", "Logout Exception: " + e.getMessage());
        }
        if (m_rxAudioStreamCallback != null) {
            m_rxAudioStreamCallback.terminate();
        }
        if (m_txAudioStreamCallback != null) {
            m_txAudioStreamCallback.terminate();
        }
        if (m_mainUILogoutCallback != null) {
            m_mainUILogoutCallback.run(status);
        }
    }




    /**
     * Walks every interface and each of its addresses in enumeration order and returns the first
     * non-loopback IPv4 text. If none is found it returns the host address of the last address
     * examined, which may be loopback or IPv6, or "" when no address was seen or listing failed.
     */
    private String getLocalIPv4() {
        String ipv4 = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface inf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = inf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    ipv4 = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(ipv4)) {
                        return ipv4;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("DALLERA", e.getMessage());
        }
        return ipv4;
    }




    /**
     * True only when an active network exists and reports itself connected; it does not check that
     * the conference server can be reached.
     */
    public boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null)  &&  (activeNetworkInfo.isConnected());
    }




    /**
     * Clears the on-air, participant and queued lists before a new conference. The conference list
     * and user list are kept.
     */
    private void resetConfStatus() {
        m_S_ACTLIST.clearMessage();
        m_S_PARLIST.clearMessage();
        m_S_QLIST.clearMessage();
    }




    /**
     * Returns the live list that the reader thread updates, not a copy.
     */
    public ArrayList<HashMap<String, String>> GetConfList() {
        return m_S_CONFLIST._confList;
    }




    /**
     * The four header rows are in the same order as the lists from getConfStatusDataList, so index
     * 0 is on air, 1 the queue, 2 joined and 3 invited.
     */
    public List<HashMap<String, String>> getConfStatusHeaderList() {
        return new ArrayList<HashMap<String, String>>() {{
            add(new HashMap<String, String>() {{ put("ROOT_NAME", "ON AIR"); }});
            add(new HashMap<String, String>() {{ put("ROOT_NAME", "ON QUEUE"); }});
            add(new HashMap<String, String>() {{ put("ROOT_NAME", "JOINED"); }});
            add(new HashMap<String, String>() {{ put("ROOT_NAME", "INVITED"); }});
        }};
    }




    /**
     * Collects the live lists in header order. Entries 2 and 3 both come from the participant
     * holder, split into joined and invited users.
     */
    public List<List<HashMap<String, String>>> getConfStatusDataList() {
        List<List<HashMap<String, String>>> confStatusDataList = new ArrayList<>();
        confStatusDataList.add(m_S_ACTLIST._activeList);
        confStatusDataList.add(m_S_QLIST._queuedList);
        confStatusDataList.add(m_S_PARLIST._joinedList);
        confStatusDataList.add(m_S_PARLIST._invitedList);
        return confStatusDataList;
    }




    public ArrayList<HashMap<String, String>> GetAddUserList() {
        return m_addUserList;
    }





    public ArrayList<HashMap<String, String>> GetUserList() {
        return m_S_USERLIST._userList;
    }




    /**
     * For each given name, removes only the first entry in the add list whose username matches
     * ignoring case. Names with no match are skipped. Example: with the add list Ann, Bob, ann and
     * the name ANN, the first Ann goes and Bob, ann remain.
     */
    private void removeAddUserList(String[] userlist) {
        for (int i = 0; i < userlist.length; i++) {
            for (int j = 0; j < m_addUserList.size(); j++) {
                if (m_addUserList.get(j).get("username").equalsIgnoreCase(userlist[i])) {
                    m_addUserList.remove(j);
                    break;
                }
            }
        }
    }




    /**
     * Missing preferences read as "", so a first-time user logs in with empty credentials unless
     * the UI has stored them.
     */
    public void login() {
        m_username = getPreferenceStrValue(PreferenceEnum.USERNAME);
        String password = getPreferenceStrValue(PreferenceEnum.PASSWORD);
        login(m_username, password);
    }




    /**
     * Runs on the AsyncTask pool and does nothing while already logged on. Success is not
     * returned: it only sends the login message, and the answer comes back through the reader
     * thread and the login holder.
     */
    public void login(String username, String password) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!m_isLogon) {
                    m_isNATed = getPreferenceBoolValue(PreferenceEnum.NATED);
                    m_serverIP = getPreferenceStrValue(PreferenceEnum.SERVERIP);
                    // The port preference must parse as an int, or parseInt throws on this worker
                    // thread; setDefaultPreferenceValues stores a numeric default.
                    int serverPort = Integer.parseInt(getPreferenceStrValue(PreferenceEnum.SERVERPORT));
                    // Stale conference and user lists from an earlier session are dropped before
                    // the server sends fresh ones.
                    m_S_CONFLIST.clearMessage();
                    m_S_USERLIST.clearMessage();
                    // A connection still waiting for its answer takes the next attempt.
                    if (!m_isConnected) {
                        m_isConnected = connect(m_serverIP, serverPort);
                        if (m_isConnected) {
                            // A reader thread is started only when this call made the connection.
                            // It takes din when it is constructed, so it must be created after
                            // connect has set the streams.
                            m_processMessageThread = new ProcessMessageThread();
                            m_processMessageThread.start();
                        }
                    }
                    if (m_isConnected) {
                        m_username = username;
                        m_C_USER_LOGIN.setUserName(username);
                        m_C_USER_LOGIN.setPassword(password);
                        // A NATed login is reported as NATED and any other as REMOTE; the same
                        // choice is repeated in invite.
                        m_C_USER_LOGIN.setLoginType(m_isNATed ? LoginType.NATED : LoginType.REMOTE);
                        m_C_USER_LOGIN.setVideoStatus(false);
                        m_C_USER_LOGIN.setAudioStatus(true);
                        m_C_USER_LOGIN.setDCStatus(false);
                        m_C_USER_LOGIN.setChatStatus(false);
                        m_C_USER_LOGIN.setUserStatus(UserStatus.Available);
                        m_C_USER_LOGIN.setLocalIP(m_localIP);
                        m_C_USER_LOGIN.sendMessage(dos);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }




    /**
     * Searches the on-air list, then the queue, then the joined list, ignoring case, and the first
     * match picks the operation. On air sends REL with that user's activeIndex, queued sends UNQ
     * and joined sends REQ, both with index 0. If no list has the name, nothing is sent.
     */
    public void activate(String username) {
        short groupID = 0;
        short userID = 0;
        byte activeIndex = 0;
        ConfOp opCode = ConfOp.REQ;
        boolean isFound = false;
        for (int i = 0; (!isFound) && (i < m_S_ACTLIST._activeList.size()); i++) {
            if (m_S_ACTLIST._activeList.get(i).get("username").equalsIgnoreCase(username)) {
                // IDs are stored as decimal strings and sent with their two bytes swapped.
                // Example: userid "1" becomes short 1, and reverseBytes gives 0x0100, which is
                // 256.
                userID = Short.reverseBytes((short)(Integer.parseInt(m_S_ACTLIST._activeList.get(i).get("userid"))));
                groupID = Short.reverseBytes((short)(Integer.parseInt(m_S_ACTLIST._activeList.get(i).get("groupid"))));
                activeIndex = (byte)(Integer.parseInt(m_S_ACTLIST._activeList.get(i).get("activeIndex")));
                opCode = ConfOp.REL;
                isFound = true;
            }
        }
        for (int i = 0; (!isFound) && (i < m_S_QLIST._queuedList.size()); i++) {
            if (m_S_QLIST._queuedList.get(i).get("username").equalsIgnoreCase(username)) {
                userID = Short.reverseBytes((short)(Integer.parseInt(m_S_QLIST._queuedList.get(i).get("userid"))));
                groupID = Short.reverseBytes((short)(Integer.parseInt(m_S_QLIST._queuedList.get(i).get("groupid"))));
                opCode = ConfOp.UNQ;
                isFound = true;
            }
        }
        for (int i = 0; (!isFound) && (i < m_S_PARLIST._joinedList.size()); i++) {
            if (m_S_PARLIST._joinedList.get(i).get("username").equalsIgnoreCase(username)) {
                userID = Short.reverseBytes((short)(Integer.parseInt(m_S_PARLIST._joinedList.get(i).get("userid"))));
                groupID = Short.reverseBytes((short)(Integer.parseInt(m_S_PARLIST._joinedList.get(i).get("groupid"))));
                opCode = ConfOp.REQ;
                isFound = true;
            }
        }
        // Server id and conference id are already kept in wire form, so they are sent without
        // swapping.
        if (isFound) {
            m_C_CONF_UPDATE.setServerID(m_S_USER_LOGIN.getServerID());
            m_C_CONF_UPDATE.setGroupID(groupID);
            m_C_CONF_UPDATE.setUserID(userID);
            m_C_CONF_UPDATE.setUserName(username);
            m_C_CONF_UPDATE.setConfID(m_confID);
            m_C_CONF_UPDATE.setConfOp(opCode);
            m_C_CONF_UPDATE.setOpCode(activeIndex);
            m_C_CONF_UPDATE.sendMessage(dos);
        }
    }




    /**
     * The indices point into m_addUserList as it stands now, so they must match what the UI
     * showed. Each chosen user goes into the local invited list at once, before any server answer.
     */
    public void add(List<Integer> indexlist) {

        short serverid = m_S_USER_LOGIN.getServerID();
        String[] selectedUserlist = new String[indexlist.size()];
        int num = 0;
        m_C_CONF_ADDUSER.setConfID(m_confID);
        m_C_CONF_ADDUSER.clearUsers();

        for (int i = 0; i < indexlist.size(); i++) {
            int index = indexlist.get(i);
            // The map keeps the plain decimal ids; only the values passed to the message are
            // byte-swapped.
            short groupid = (short) Integer.parseInt(m_addUserList.get(index).get("groupid"));
            short userid = (short) Integer.parseInt(m_addUserList.get(index).get("userid"));
            String username = m_addUserList.get(index).get("username");
            m_C_CONF_ADDUSER.setGroupID(Short.reverseBytes(groupid));
            m_C_CONF_ADDUSER.setUserID(Short.reverseBytes(userid));
            m_C_CONF_ADDUSER.setOpCode(OpCode.PARTICIPANT);
            m_C_CONF_ADDUSER.setServerID(serverid);
            m_C_CONF_ADDUSER.setUserName(username);
            m_C_CONF_ADDUSER.addUser();
            HashMap<String, String> map = new HashMap<>();
            map.put("groupid", "" + groupid);
            map.put("userid", "" + userid);
            map.put("username", username);
            m_S_PARLIST._invitedList.add(map);
            selectedUserlist[i] = username;
            num++;
            // users are sent in batches of 10 per message
            if (num == 10) {
                m_C_CONF_ADDUSER.setNumUsers((short)num);
                m_C_CONF_ADDUSER.sendMessage(dos);
                m_C_CONF_ADDUSER.clearUsers();
                num = 0;
            }
        }
        // Sends whatever remains after the full batches. Example: 23 indices give messages of 10,
        // 10 and then 3 users, and an empty index list sends nothing.
        if (num > 0) {
            m_C_CONF_ADDUSER.setNumUsers((short)num);
            m_C_CONF_ADDUSER.sendMessage(dos);
        }
        // Names are removed only after the loop, because removing inside it would shift the
        // positions the remaining indices refer to.
        removeAddUserList(selectedUserlist);
    }




    /**
     * Sent straight away on the current stream; the answer goes to the S_PASS_CHG holder and its
     * UI callback.
     */
    public void changePassword(String username, String password, String newPassword) {
        m_C_PASS_CHG.setUserName(username);
        m_C_PASS_CHG.setPassword(password);
        m_C_PASS_CHG.setNewPassword(newPassword);
        m_C_PASS_CHG.sendMessage(dos);
    }




    /**
     * Only the chairman may drop. The name is looked for on air, then queued, joined and invited,
     * and the first match supplies the ids. If none matches, the message is still sent with group
     * and user id 0.
     */
    public void drop(String username) {
        if (m_isChairman) {
            short groupID = 0;
            short userID = 0;
            boolean cont = true;
            for (int i = 0; cont && (i < m_S_ACTLIST._activeList.size()); i++) {
                if (m_S_ACTLIST._activeList.get(i).get("username").equalsIgnoreCase(username)) {
                    userID = Short.reverseBytes((short)(Integer.parseInt(m_S_ACTLIST._activeList.get(i).get("userid"))));
                    groupID = Short.reverseBytes((short)(Integer.parseInt(m_S_ACTLIST._activeList.get(i).get("groupid"))));
                    cont = false;
                }
            }
            for (int i = 0; cont && (i < m_S_QLIST._queuedList.size()); i++) {
                if (m_S_QLIST._queuedList.get(i).get("username").equalsIgnoreCase(username)) {
                    userID = Short.reverseBytes((short)(Integer.parseInt(m_S_QLIST._queuedList.get(i).get("userid"))));
                    groupID = Short.reverseBytes((short)(Integer.parseInt(m_S_QLIST._queuedList.get(i).get("groupid"))));
                    cont = false;
                }
            }
            for (int i = 0; cont && (i < m_S_PARLIST._joinedList.size()); i++) {
                if (m_S_PARLIST._joinedList.get(i).get("username").equalsIgnoreCase(username)) {
                    userID = Short.reverseBytes((short)(Integer.parseInt(m_S_PARLIST._joinedList.get(i).get("userid"))));
                    groupID = Short.reverseBytes((short)(Integer.parseInt(m_S_PARLIST._joinedList.get(i).get("groupid"))));
                    cont = false;
                }
            }
            for (int i = 0; cont && (i < m_S_PARLIST._invitedList.size()); i++) {
                if (m_S_PARLIST._invitedList.get(i).get("username").equalsIgnoreCase(username)) {
                    userID = Short.reverseBytes((short)(Integer.parseInt(m_S_PARLIST._invitedList.get(i).get("userid"))));
                    groupID = Short.reverseBytes((short)(Integer.parseInt(m_S_PARLIST._invitedList.get(i).get("groupid"))));
                    cont = false;
                }
            }
            m_C_DROP_CONFUSER.setServerID(m_S_USER_LOGIN.getServerID());
            m_C_DROP_CONFUSER.setGroupID(groupID);
            m_C_DROP_CONFUSER.setUserID(userID);
            m_C_DROP_CONFUSER.setUserName(username);
            m_C_DROP_CONFUSER.setConfID(m_confID);
            m_C_DROP_CONFUSER.setOpCode(OpCode.PARTICIPANT);
            m_C_DROP_CONFUSER.sendMessage(dos);
            // Every user-list entry with that name is appended to the add list, so the dropped
            // user can be added again.
            for (int i = 0; i < m_S_USERLIST._userList.size(); i++) {
                if (m_S_USERLIST._userList.get(i).get("username").equalsIgnoreCase(username)) {
                    m_addUserList.add(m_S_USERLIST._userList.get(i));
                }
            }
        }
    }




    /**
     * Becomes chairman, saves the selected user-list indices and asks the server to create a
     * conference named after this user. The invitations themselves are sent by
     * InviteRSWMsgCallback only after the server confirms.
     */
    public void invite(List<Integer> indexlist) {
        m_isChairman = true;
        m_chairname = m_username;
        m_selectionlist = indexlist;
        resetConfStatus();
        m_C_CREATE_CONF.setConfName(m_username);
        m_C_CREATE_CONF.setLoginType(m_isNATed ? LoginType.NATED : LoginType.REMOTE);
        m_C_CREATE_CONF.setGroupID(m_S_USER_LOGIN.getGroupID());
        m_C_CREATE_CONF.setServerID(m_S_USER_LOGIN.getServerID());
        m_C_CREATE_CONF.setUserID(m_S_USER_LOGIN.getUserID());
        m_C_CREATE_CONF.setUserName(m_username);
        m_C_CREATE_CONF.sendMessage(dos);
    }




    /**
     * Both ids arrive as decimal strings in host order and are byte-swapped into wire form.
     * Example: confID "256" is 0x0100 and becomes 1. The multicast value is parsed as a long so
     * values above Integer.MAX_VALUE still parse, and the int cast keeps the low 32 bits;
     * "16777216" (0x01000000) becomes 1. A refused join resets m_confID in JoinRSWMsgCallback.
     */
    public void join(String confID, String chairName, String mcastIP) {
        m_isChairman = false;
        m_chairname = chairName;
        m_confID = Short.reverseBytes((short)(Integer.parseInt(confID)));
        m_mcastIP = Integer.reverseBytes((int)(Long.parseLong(mcastIP)));
        resetConfStatus();
        m_C_REQJOIN_CONF.setConfID(m_confID);
        m_C_REQJOIN_CONF.setServerID(m_S_USER_LOGIN.getServerID());
        m_C_REQJOIN_CONF.setUserID(m_S_USER_LOGIN.getUserID());
        m_C_REQJOIN_CONF.setOperationCode(OpCode.PARTICIPANT);
        m_C_REQJOIN_CONF.sendMessage(dos);
    }




    /**
     * The chairman ends the conference and any other member leaves it. Afterwards the conference
     * id is reset so isInConference turns false, the status goes back to Available, the conference
     * UI is told and every audio thread is stopped.
     */
    public void end() {
        if (m_isChairman) {
            m_C_END_CONF.sendMessage(dos);
            m_isChairman = false;
        } else {
            m_C_LEAVE_CONF.setConfID(m_confID);
            m_C_LEAVE_CONF.sendMessage(dos);
        }
        m_confID = 0;
        m_C_STS_CHG.setGroupID(m_S_USER_LOGIN.getGroupID());
        m_C_STS_CHG.setServerID(m_S_USER_LOGIN.getServerID());
        m_C_STS_CHG.setUserID(m_S_USER_LOGIN.getUserID());
        m_C_STS_CHG.setUserStatus(UserStatus.Available);
        m_C_STS_CHG.sendMessage(dos);
        if (m_confUICmdCallback != null) {
            m_confUICmdCallback.run();
        }
        if (m_rxAudioStreamCallback != null) {
            m_rxAudioStreamCallback.terminate();
        }
        if (m_txAudioStreamCallback != null) {
            m_txAudioStreamCallback.terminate();
        }
    }




    /**
     * m_isReconnecting keeps overlapping calls from starting a second loop. Every 500 ms, while
     * the app is in the background and the internet is up, the loop calls login until the login
     * answer sets m_isLogon, then flags a relogon and ends. While connected but not yet logged on,
     * each pass sends another login message. If the app comes to the foreground or the thread is
     * interrupted, the loop stops and clears the flag without logging in.
     */
    public void reconnect() {
        if (!m_isReconnecting) {
            m_isReconnecting = true;
            m_isRelogon = false;
            // Disconnecting first resets the logon and connection flags so the login calls below
            // start a new connection, and it tells the main UI the connection was lost.
            disconnect("Lost connection to server");
            new Thread() {
                @Override
                public void run() {
                    while ((!m_isAppForeground)  &&  (m_isReconnecting)) {
                        if (isInternetConnected()) {
                            if (isLogon()) {
                                m_isReconnecting = false;
                                m_isRelogon = true;
                            } else {
                                login();
                            }
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    m_isReconnecting = false;
                }
            }.start();
        }
    }




    /**
     * Runs disconnect on a pool thread instead of the caller's, since it closes the socket and
     * signals the audio threads.
     */
    public void logout() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                disconnect("Logged out");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }




    public boolean isCheckingConnectivity() { return m_isCheckingConnectivity; }
    public boolean isConnected() { return m_isConnected; }
    /**
     * Tests only whether the username key exists, so a stored empty username still counts as not
     * first time.
     */
    public boolean isFirstTimeUser() {
        return !PreferenceManager.getDefaultSharedPreferences(m_context).contains(PreferenceEnum.USERNAME.value());
    }
    /**
     * Relies on 0 never being a real conference id in wire form.
     */
    public boolean isInConference() { return m_confID != 0; }
    public boolean isLogon() { return m_isLogon; }




    /**
     * Maps an expandable-list group position and child position to a username. An unknown group,
     * or a child position past the end of its list, gives "".
     */
    public String getExpandableListChildName(int groupPos, int childPos) {
        String username = "";
        switch (groupPos) {
            case ConfActivity.GroupPos.ON_AIR:
                if (m_S_ACTLIST._activeList.size() > childPos)
                    username = m_S_ACTLIST._activeList.get(childPos).get("username");
                break;
            case ConfActivity.GroupPos.ON_QUEUED:
                if (m_S_QLIST._queuedList.size() > childPos)
                    username = m_S_QLIST._queuedList.get(childPos).get("username");
                break;
            case ConfActivity.GroupPos.JOINED:
                if (m_S_PARLIST._joinedList.size() > childPos)
                    username = m_S_PARLIST._joinedList.get(childPos).get("username");
                break;
            case ConfActivity.GroupPos.INVITED:
                if (m_S_PARLIST._invitedList.size() > childPos)
                    username = m_S_PARLIST._invitedList.get(childPos).get("username");
                break;
            default:
                break;
        }
        return username;
    }




    /**
     * Counts the entries in the current conference list that the server has sent.
     */
    public int getInvitationCounts() {
        return m_S_CONFLIST._confList.size();
    }




    public String getLocalIP() { return m_localIP; }
    public String getMyUsername() { return m_username; }
    public String getChairmanName() { return m_chairname; }
    public boolean isChairman() { return m_isChairman; }




    public void setCheckingConnectivityStatus(boolean status) {
        m_isCheckingConnectivity = status;
    }




    /**
     * Each default is written only when its key is missing, so values the user changed survive.
     * The port is stored as a string because login reads it with getString and parses it.
     */
    public void setDefaultPreferenceValues() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        if (!sharedPreferences.contains(PreferenceEnum.NATED.value())) {
            sharedPreferences.edit().putBoolean(PreferenceEnum.NATED.value(), true).apply();
        }
        if (!sharedPreferences.contains(PreferenceEnum.SERVERIP.value())) {
            sharedPreferences.edit().putString(PreferenceEnum.SERVERIP.value(), "confserver.example").apply();
        }
        if (!sharedPreferences.contains(PreferenceEnum.SERVERPORT.value())) {
            sharedPreferences.edit().putString(PreferenceEnum.SERVERPORT.value(), "" + RSWTCPMessage.SERVERPORT).apply();
        }
    }




    /**
     * Missing keys read as false.
     */
    public boolean getPreferenceBoolValue(PreferenceEnum key) {
        return PreferenceManager.getDefaultSharedPreferences(m_context).getBoolean(key.value(), false);
    }




    /**
     * Missing keys read as "".
     */
    public String getPreferenceStrValue(PreferenceEnum key) {
        return PreferenceManager.getDefaultSharedPreferences(m_context).getString(key.value(), "");
    }




    public void setPreferenceBoolValue(PreferenceEnum key, Boolean value) {
        PreferenceManager.getDefaultSharedPreferences(m_context).edit().putBoolean(key.value(), value).apply();
    }




    public void setPreferenceStrValue(PreferenceEnum key, String value) {
        PreferenceManager.getDefaultSharedPreferences(m_context).edit().putString(key.value(), value).apply();
    }




    public HashMap<String, String> getIncomingCallInfo() {
        return m_incomingCallInfo;
    }




    public void setIncomingCallInfo(HashMap<String, String> callInfo) {
        m_incomingCallInfo = callInfo;
    }




    /**
     * Mutes or unmutes the device microphone through AudioManager, which also affects what the
     * transmit thread captures.
     */
    public void setMicrophoneMute(boolean status) {
        AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMicrophoneMute(status);
    }




    /**
     * Turning the speaker on also switches to communication mode, and turning it off goes back to
     * normal mode.
     */
    public void setSpeakerphoneOn(boolean status) {
        AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(status ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(status);
    }




    /**
     * Same result as setSpeakerphoneOn(false).
     */
    public void resetSpeakerSettings() {
        AudioManager audioManager = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }




    /**
     * Setters like this store the callback in every holder that should reach the same UI target,
     * and calling one again replaces it in all of them.
     */
    public void setAddUIDataCallback(DALLERACallback callback) {
        m_S_USERUPDATE.m_addUIDataCallback = callback;
    }




    public void setAnswerUIAddCallback(DALLERACallback callback) {
        m_S_CONF_INVUSER.m_answerUIAddCallback = callback;
    }




    /**
     * Both the drop and end-conference holders use this one callback to remove an entry from the
     * answer UI.
     */
    public void setAnswerUIDeleteCallback(DALLERACallback callback) {
        m_S_DROP_CONFUSER.m_answerUIDeleteCallback = callback;
        m_S_END_CONF.m_answerUIDeleteCallback = callback;
    }




    public void setConfUIActivateStatusCallback(DALLERACallback callback) {
        m_S_CONF_UPDATE.m_confUIActivateStatusCallback = callback;
    }




    public void setConfUIStatusChangeCallback(DALLERACallback callback) {
        m_S_CONF_UPDATE.m_confUIStatusChangeCallback = callback;
    }




    /**
     * The outgoing add-user object gets this callback too, alongside the conference update holder.
     */
    public void setConfUIDataCallback(DALLERACallback callback) {
        m_C_CONF_ADDUSER.m_confUIDataCallback = callback;
        m_S_CONF_UPDATE.m_confUIDataCallback = callback;
    }




    public void setConfUICmdCallback(DALLERACallback callback) {
        m_confUICmdCallback = callback;
    }




    /**
     * Kept here as well, so EndRSWMsgCallback can report an expired invitation while in a
     * conference.
     */
    public void setConfUIStatusCallback(DALLERACallback callback) {
        m_S_CONF_INVUSER.m_confUIStatusCallback = callback;
        m_S_USERUPDATE.m_confUIStatusCallback = callback;
        m_confUIStatusCallback = callback;
    }


    public void setConfUIAudioStatusCallback(DALLERACallback callback) {
        m_confUIAudioStatusCallback = callback;
    }

    public void setMainUIAnswerCallback(DALLERACallback callback) {
        m_S_CONF_INVUSER.m_mainUIAnswerCallback = callback;
    }




    public void setMainUILoginCallback(DALLERACallback callback) {
        m_S_USER_LOGIN.m_mainUILoginCallback = callback;
    }




    public void setMainUILogoutCallback(DALLERACallback callback) {
        m_mainUILogoutCallback = callback;
    }




    /**
     * Kept here as well, so EndRSWMsgCallback can report an expired invitation outside a
     * conference.
     */
    public void setMainUIStatusCallback(DALLERACallback callback) {
        m_S_CONFLIST.m_mainUIStatusCallback = callback;
        m_S_CONF_INVUSER.m_mainUIStatusCallback = callback;
        m_S_DROP_CONFUSER.m_mainUIStatusCallback = callback;
        m_S_REQJOIN_CONF.m_mainUIStatusCallback = callback;
        m_S_USERUPDATE.m_mainUIStatusCallback = callback;
        m_mainUIStatusCallback = callback;
    }




    /**
     * Kept here as well, so EndRSWMsgCallback can refresh the join tab count.
     */
    public void setMainUITabJoinCallback(DALLERACallback callback) {
        m_S_CONFLIST.m_mainUITabJoinCallback = callback;
        m_S_CONF_INVUSER.m_mainUITabJoinCallback = callback;
        m_S_DROP_CONFUSER.m_mainUITabJoinCallback = callback;
        m_S_REQJOIN_CONF.m_mainUITabJoinCallback = callback;
        m_mainUITabJoinCallback = callback;
    }




    public void setLoginUILoginCallback(DALLERACallback callback) {
        m_S_USER_LOGIN.m_loginUILoginCallback = callback;
    }




    public void setMainUIInviteCallback(DALLERACallback callback) {
        m_S_CREATE_CONF.m_mainUIInviteCallback = callback;
    }




    public void setPassUICmdCallback(DALLERACallback callback) {
        m_S_PASS_CHG.m_passUICmdCallback = callback;
    }




    public void setInviteUIDataCallback(DALLERACallback callback) {
        m_S_USERLIST.m_inviteUIDataCallback = callback;
        m_S_USERUPDATE.m_inviteUIDataCallback = callback;
    }




    public void setConfRSWActivateCallback(DALLERACallback callback) {
        m_S_CONF_UPDATE.m_confRSWActivateCallback = callback;
    }




    public void setEndRSWMsgCallback(DALLERACallback callback) {
        m_S_DROP_CONFUSER.m_endRSWMsgCallback = callback;
        m_S_END_CONF.m_endRSWMsgCallback = callback;
    }




    public void setInviteRSWMsgCallback(DALLERACallback callback) {
        m_S_CREATE_CONF.m_inviteRSWMsgCallback = callback;
    }




    public void setJoinRSWMsgCallback(DALLERACallback callback) {
        m_S_REQJOIN_CONF.m_joinRSWMsgCallback = callback;
    }




    public void setLoginRSWMsgCallback(DALLERACallback callback) {
        m_S_USER_LOGIN.m_loginRSWMsgCallback = callback;
    }




    public void setMainUIJoinCallback(DALLERACallback callback) {
        m_S_REQJOIN_CONF.m_mainUIAnswerJoinCallback = callback;
    }




    public void setJoinUIDataCallback(DALLERACallback callback) {
        m_S_CONFLIST.m_joinUIDataCallback = callback;
        m_S_CONF_INVUSER.m_joinUIDataCallback = callback;
        m_S_DROP_CONFUSER.m_joinUIDataCallback = callback;
        m_S_END_CONF.m_joinUIDataCallback = callback;
        m_S_REQJOIN_CONF.m_joinUIDataCallback = callback;
    }




    /**
     * Given to the on-air and conference update holders, which can then start or stop receive
     * threads by active index, and kept here for join, end and disconnect.
     */
    public void setRxAudioStreamCallback(DALLERACallback callback) {
        m_S_ACTLIST.m_rxAudioStreamCallback = callback;
        m_S_CONF_UPDATE.m_rxAudioStreamCallback = callback;
        m_rxAudioStreamCallback = callback;
    }

    /**
     * Given to the conference update holder, which can start or stop the single transmit thread,
     * and kept here for end and disconnect.
     */
    public void setTxAudioStreamCallback(DALLERACallback callback) {
        m_S_CONF_UPDATE.m_txAudioStreamCallback = callback;
        m_txAudioStreamCallback = callback;
    }

    // --------------------------- Helper Classes ---------------------------




    class JoinRSWMsgCallback extends DALLERACallback {
        /**
         * On success, sends the ready message with status Conference and starts receiving on
         * active index 0. Other indices are started through the holders that share the receive
         * callback.
         */
        @Override
        public void run(String status) {
            if (status.equalsIgnoreCase("success")) {
                m_C_READY_CONF.setConfID(m_confID);
                m_C_READY_CONF.setUserID(m_S_USER_LOGIN.getUserID());
                m_C_READY_CONF.setServerID(m_S_USER_LOGIN.getServerID());
                m_C_READY_CONF.setGroupID(m_S_USER_LOGIN.getGroupID());
                m_C_READY_CONF.setVideoStatus(false);
                m_C_READY_CONF.setAudioStatus(true);
                m_C_READY_CONF.setDCStatus(false);
                m_C_READY_CONF.setChatStatus(false);
                m_C_READY_CONF.setUserStatus(UserStatus.Conference);
                m_C_READY_CONF.sendMessage(dos);
                if (m_rxAudioStreamCallback != null) {
                    m_rxAudioStreamCallback.run(0);
                }
            } else {
                // Nothing else is sent or stopped on a refused join.
                m_confID = 0;   // join() set it before the answer: a refused join leaves no conference
            }
        }
    }




    /**
     * Keeps at most one transmit thread. run and terminate both queue on the single
     * AUDIO_EXECUTOR, so a terminate queued after a run finds the thread that run created. A run
     * while a thread exists ignores its new activeIndex.
     */
    class TxAudioStreamCallback extends DALLERACallback {
        private TxAudioStreamThread m_txAudioStreamThread = null;

        @Override
        public void run(final int activeIndex) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (null == m_txAudioStreamThread) {
                        m_txAudioStreamThread = new TxAudioStreamThread(activeIndex);
                        m_txAudioStreamThread.start();
                    }
                    return null;
                }
            }.executeOnExecutor(AUDIO_EXECUTOR);
        }

        @Override
        public void terminate() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (m_txAudioStreamThread != null) {
                        m_txAudioStreamThread.terminate();
                    }
                    // Cleared even when no thread existed, so the next run always starts a fresh
                    // thread.
                    m_txAudioStreamThread = null;
                    return null;
                }
            }.executeOnExecutor(AUDIO_EXECUTOR);
        }
    }




    /**
     * On success, takes the conference id and multicast value from the create answer and refills
     * the add list with the whole user list. It then invites the users picked in invite, whose
     * indices are looked up in the user list as it is now, switches own status to Conference and
     * removes the invited names from the add list.
     */
    class InviteRSWMsgCallback extends DALLERACallback {
        @Override
        public void run(String status) {
            if (status.equalsIgnoreCase("success")) {
                m_confID = m_S_CREATE_CONF.getConfID();
                m_mcastIP = m_S_CREATE_CONF.getMcastIP();
                short serverid = m_S_USER_LOGIN.getServerID();
                m_addUserList.clear();
                // The add list gets the same map objects as the user list, not copies.
                m_addUserList.addAll(m_S_USERLIST._userList);
                String[] selectedUserlist = new String[m_selectionlist.size()];
                int num = 0;
                m_C_CONF_ADDUSER.setConfID(m_confID);
                m_C_CONF_ADDUSER.clearUsers();
                for (int i = 0; i < m_selectionlist.size(); i++) {
                    int index = m_selectionlist.get(i);
                    short groupid = (short) Integer.parseInt(m_S_USERLIST._userList.get(index).get("groupid"));
                    short userid = (short) Integer.parseInt(m_S_USERLIST._userList.get(index).get("userid"));
                    String username = m_S_USERLIST._userList.get(index).get("username");
                    m_C_CONF_ADDUSER.setGroupID(Short.reverseBytes(groupid));
                    m_C_CONF_ADDUSER.setUserID(Short.reverseBytes(userid));
                    m_C_CONF_ADDUSER.setOpCode(OpCode.PARTICIPANT);
                    m_C_CONF_ADDUSER.setServerID(serverid);
                    m_C_CONF_ADDUSER.setUserName(username);
                    m_C_CONF_ADDUSER.addUser();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("groupid", "" + groupid);
                    map.put("userid", "" + userid);
                    map.put("username", username);
                    m_S_PARLIST._invitedList.add(map);
                    selectedUserlist[i] = username;
                    num++;
                    // users are sent in batches of 10 per message
                    if (num == 10) {
                        m_C_CONF_ADDUSER.setNumUsers((short) num);
                        m_C_CONF_ADDUSER.sendMessage(dos);
                        m_C_CONF_ADDUSER.clearUsers();
                        num = 0;
                    }
                }
                // Sends the last partial batch. Example: 12 selected users give one message of 10
                // and one of 2.
                if (num > 0) {
                    m_C_CONF_ADDUSER.setNumUsers((short) num);
                    m_C_CONF_ADDUSER.sendMessage(dos);
                }
                m_C_STS_CHG.setGroupID(m_S_USER_LOGIN.getGroupID());
                m_C_STS_CHG.setServerID(m_S_USER_LOGIN.getServerID());
                m_C_STS_CHG.setUserID(m_S_USER_LOGIN.getUserID());
                m_C_STS_CHG.setUserStatus(UserStatus.Conference);
                m_C_STS_CHG.sendMessage(dos);
                // Removal follows the sends, so the add list offered to the chairman starts
                // without the users already invited.
                removeAddUserList(selectedUserlist);
            }
        }
    }




    /**
     * If this user is in the conference that ended, end tears it down locally. If it is another
     * conference, or the user is in none, the UI only hears that that chairman's invitation
     * expired. In every case the join tab is refreshed with the current conference-list size.
     */
    class EndRSWMsgCallback extends DALLERACallback {
        @Override
        public void run(short confID, String chairname) {
            if (isInConference()) {
                if (confID == m_confID) {
                    end();
                } else {
                    if (m_confUIStatusCallback != null) {
                        m_confUIStatusCallback.run(chairname + " invitation expired");
                    }
                }
            } else {
                if (m_mainUIStatusCallback != null) {
                    m_mainUIStatusCallback.run(chairname + " invitation expired");
                }
            }
            if (m_mainUITabJoinCallback != null) {
                m_mainUITabJoinCallback.run(m_S_CONFLIST._confList.size());
            }
        }
    }




    /**
     * Captures stereo 44.1 kHz audio, encodes it as AAC-LC at 48 kbps and sends it by UDP to the
     * server port BASE_UDPPORT + 2 * activeIndex. Example: index 1 sends to 13262.
     */
    class TxAudioStreamThread extends Thread {
        private static final String CODEC_TYPE = "audio/mp4a-latm";
        private static final int CODEC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        private static final int CHANNEL_TYPE = AudioFormat.CHANNEL_IN_STEREO;
        private static final int CHANNEL_COUNT = 2;
        private static final int SAMPLE_RATE = 44100;
        private static final int BITRATE = 48000;
        private static final int BASE_UDPPORT = 13260;

        private volatile boolean m_isRunning = true;
        private int     m_activeIndex;

        public TxAudioStreamThread(int activeIndex) {
            m_activeIndex = activeIndex;
        }

        @Override
        public void run() {
            // Requests the highest audio scheduling priority so capture keeps up in real time.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int serverPort = BASE_UDPPORT + 2 * m_activeIndex;
            NATTraversal natTraversal = null;
            DatagramSocket datagramSocket = null;
            try {
                // Left unbound, so the system picks the local port. If creation fails the socket
                // stays null and is still handed to the sink.
                datagramSocket = new DatagramSocket();
                datagramSocket.setReuseAddress(false);
            } catch (IOException e) {
                Log.e("DALLERA", e.getMessage());
            }
            AudioGrabber audioGrabber = new AudioGrabber(CHANNEL_TYPE, SAMPLE_RATE);
            AudioEncoder audioEncoder = new AudioEncoder(CODEC_TYPE, CODEC_PROFILE, BITRATE, CHANNEL_COUNT, SAMPLE_RATE, audioGrabber.getBufferSize());
            RSWPayloader rswPayloader = new RSWPayloader();
            NetworkSink networkSink = new NetworkSink(m_serverIP, serverPort, datagramSocket);
            // The audio processing flags are copied only when someone listens for them.
            if (m_confUIAudioStatusCallback != null) {
                m_isOptimized = audioGrabber.isOptimized();
                m_isAECON = audioGrabber.isAECON();
                m_isAGCON = audioGrabber.isAGCON();
                m_isNSON = audioGrabber.isNSON();
                m_confUIAudioStatusCallback.run();
            }
            // If capture cannot start, nothing is encoded or sent; the socket is still closed
            // below.
            if (audioGrabber.start()) {
                audioEncoder.start();
                if (m_isNATed) {
                    // NAT traversal shares the sending socket and targets the same server port as
                    // the audio.
                    natTraversal = new NATTraversal(m_mcastIP, m_serverIP, serverPort, datagramSocket);
                    natTraversal.setLocalIP(m_localIP);
                    natTraversal.setPortType(PortType.Transmit);
                    natTraversal.setPortID(PortID.UNUSED);
                    natTraversal.start();
                }
                // Reads continuously and skips reads that return null. terminate only takes effect
                // once the current read returns.
                while (m_isRunning) {
                    byte[] rawBytes = audioGrabber.read();
                    if (rawBytes != null) {
                        audioEncoder.encodeAndSend(rawBytes, rswPayloader, networkSink);
                    }
                }
                audioGrabber.stop();
                audioEncoder.stop();
            }
            if (natTraversal != null) {
                natTraversal.terminate();
            }
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }

        /**
         * Clears the flag and interrupts. The capture objects are stopped by run itself after the
         * loop exits.
         */
        public void terminate() {
            m_isRunning = false;
            interrupt();
        }
    }




    /**
     * On success, marks the user logged on, which lets the reconnect loop finish, then asks for
     * the user list and then the conference list. Both answers come back through the reader thread
     * into their holders.
     */
    class LoginRSWMsgCallback extends DALLERACallback {
        @Override
        public void run(String status) {
            if (status.equalsIgnoreCase("success")) {
                m_isLogon = true;
                m_C_GET_USERLIST.setUserID(m_S_USER_LOGIN.getUserID());
                m_C_GET_USERLIST.setGroupID(m_S_USER_LOGIN.getGroupID());
                m_C_GET_USERLIST.setOperationCode((short)1);
                m_C_GET_USERLIST.sendMessage(dos);
                m_C_GET_CONFLIST.setUserID(m_S_USER_LOGIN.getUserID());
                m_C_GET_CONFLIST.setGroupID(m_S_USER_LOGIN.getGroupID());
                m_C_GET_CONFLIST.setOperationCode((short)1);
                m_C_GET_CONFLIST.sendMessage(dos);
            }
        }
    }




    /**
     * Binds local port BASE_UDPPORT + 2 * activeIndex, the same number the transmit thread uses as
     * its server port for that index, then decodes AAC packets and plays them in stereo. Example:
     * index 2 listens on 13264. When NATed, traversal goes to SERVER_NATPORT with a port id
     * derived from the index.
     */
    class RxAudioStreamThread extends Thread {
        private static final String CODEC_TYPE = "audio/mp4a-latm";
        private static final int CODEC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        private static final int CHANNEL_TYPE = AudioFormat.CHANNEL_OUT_STEREO;
        private static final int CHANNEL_COUNT = 2;
        private static final int SAMPLE_RATE = 44100;
        private static final int BITRATE = 48000;
        private static final int BASE_UDPPORT = 13260;
        private static final int SERVER_NATPORT = 13258;

        private volatile boolean m_isRunning = true;
        private int     m_activeIndex;
        public  int     m_packetCount;
        private NATTraversal natTraversal = null;
        private DatagramSocket datagramSocket = null;

        public RxAudioStreamThread(int activeIndex) {
            m_activeIndex = activeIndex;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            int localPort = BASE_UDPPORT + 2 * m_activeIndex;
            try {
                // Created unbound so setReuseAddress is applied before bind. A bind failure, for
                // example when the port is taken, is only logged.
                datagramSocket = new DatagramSocket(null);
                datagramSocket.setReuseAddress(false);
                datagramSocket.bind(new InetSocketAddress(localPort));
            } catch (IOException e) {
                Log.e("DALLERA", e.getMessage());
            }
            AudioDecoder audioDecoder = new AudioDecoder(CODEC_TYPE, CODEC_PROFILE, BITRATE, CHANNEL_COUNT, SAMPLE_RATE);
            AudioPlayer audioPlayer = new AudioPlayer(CHANNEL_TYPE, SAMPLE_RATE);
            NetworkSource networkSource = new NetworkSource(datagramSocket);
            RSWPayloader rswPayloader = new RSWPayloader();
            audioDecoder.start();
            audioPlayer.start();
            if (m_isNATed) {
                natTraversal = new NATTraversal(m_mcastIP, m_serverIP, SERVER_NATPORT, datagramSocket);
                natTraversal.setLocalIP(m_localIP);
                natTraversal.setPortType(PortType.Receive);
                natTraversal.setPortID(PortID.getPortIDFromActiveIndex(m_activeIndex));
                natTraversal.start();
            }
            // Public counter of packets played since this thread started.
            m_packetCount = 0;
            while (m_isRunning) {
                DatagramPacket packet = networkSource.receive();
                // A packet that arrives after terminate is dropped instead of being played.
                if (!m_isRunning) break;
                byte[] encodedBytes = rswPayloader.removeHeader(packet);
                audioDecoder.decodeAndPlay(encodedBytes, audioPlayer);
                m_packetCount++;
            }
            audioDecoder.stop();
            audioPlayer.stop();
            if (natTraversal != null) {
                natTraversal.terminate();
            }
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }

        /**
         * Called from the AUDIO_EXECUTOR thread, so it can close the socket that run is blocked
         * on.
         */
        public void terminate() {
            m_isRunning = false;
            interrupt();
            // interrupt() does not end a blocked receive: send the delete message, then close the socket
            if (natTraversal != null) natTraversal.terminate();
            if (datagramSocket != null) datagramSocket.close();
        }
    }




    /**
     * Keeps up to MAXACTIVE receive threads, one slot per active index. The array is created on
     * first use, run starts a thread only for an empty slot, terminate(index) stops one and
     * terminate() stops all and drops the array. Every operation is queued on AUDIO_EXECUTOR, so
     * they take effect in call order.
     */
    class RxAudioStreamCallback extends DALLERACallback {
        private RxAudioStreamThread m_threadList[] = null;

        @Override
        public void run(final int activeIndex) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (m_threadList == null) {
                        m_threadList = new RxAudioStreamThread[MAXACTIVE];
                        for (int i = 0; i < MAXACTIVE; i++) {
                            m_threadList[i] = null;
                        }
                    }
                    if (m_threadList[activeIndex] == null) {
                        m_threadList[activeIndex] = new RxAudioStreamThread(activeIndex);
                        m_threadList[activeIndex].start();
                    }
                    return null;
                }
            }.executeOnExecutor(AUDIO_EXECUTOR);
        }

        @Override
        public void terminate(final int activeIndex) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (m_threadList != null) {
                        if (m_threadList[activeIndex] != null) {
                            m_threadList[activeIndex].terminate();
                        }
                        // The slot is cleared even if it was empty, so a later run for this index
                        // starts a new thread.
                        m_threadList[activeIndex] = null;
                    }
                    return null;
                }
            }.executeOnExecutor(AUDIO_EXECUTOR);
        }

        @Override
        public void terminate() {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if (m_threadList != null) {
                        for (int i = 0; i < MAXACTIVE; i++) {
                            if (m_threadList[i] != null) {
                                m_threadList[i].terminate();
                            }
                        }
                        // Dropping the array makes the next run create a new one with every slot
                        // empty.
                        m_threadList = null;
                    }
                    return null;
                }
            }.executeOnExecutor(AUDIO_EXECUTOR);
        }
    }




    /**
     * Reads the server stream one fixed-size block at a time. Byte 1 holds the message type, and
     * the holder for that type gets the block from offset 2, then updates its lists and fires its
     * callbacks. All holders are updated on this one thread.
     */
    class ProcessMessageThread extends Thread {
        // This reader keeps to the stream of the connection it was started for.
        private final DataInputStream in = din;

        @Override
        public void run() {
            try {
                // One buffer is reused for every block, so a holder must copy what it needs during
                // storeMessage or update.
                byte[] buffer = new byte[RSWTCPMessage.RSWHeaderSize];

                // Each message is one whole 202-byte block, however TCP splits or joins them.
                while (in.read(buffer, 0, 1) > 0) {
                    // Reading the first byte alone lets a clean end of stream (read returns -1)
                    // end the loop without an exception. readFully then waits for the rest of the
                    // block and throws if the stream ends partway.
                    in.readFully(buffer, 1, buffer.length - 1);
                    byte msgType = buffer[1];
                    switch (msgType) {
                        case RSWInMessage.MessageType.S_USER_LOGIN:
                            m_S_USER_LOGIN.storeMessage(buffer, 2);
                            m_S_USER_LOGIN.update();
                            break;
                        case RSWInMessage.MessageType.S_PASS_CHG:
                            m_S_PASS_CHG.storeMessage(buffer, 2);
                            m_S_PASS_CHG.update();
                            break;
                        case RSWInMessage.MessageType.S_START_USERLIST:
                        case RSWInMessage.MessageType.S_CONT_USERLIST:
                            // intentionally discarded
                            break;
                        case RSWInMessage.MessageType.S_USERUPDATE:
                            m_S_USERUPDATE.storeMessage(buffer, 2);
                            // The update changes the user, add and invited lists in place.
                            m_S_USERUPDATE.update(m_S_USERLIST._userList, m_addUserList, m_S_PARLIST._invitedList);
                            break;
                        case RSWInMessage.MessageType.S_CREATE_CONF:
                            m_S_CREATE_CONF.storeMessage(buffer, 2);
                            m_S_CREATE_CONF.update();
                            break;
                        case RSWInMessage.MessageType.S_END_CONF_NORMAL:
                        case RSWInMessage.MessageType.S_END_CONF_ABNORMAL:
                            m_S_END_CONF.storeMessage(buffer, 2);
                            // Ended, invited, dropped and join-answer messages all edit the
                            // conference list the join UI shows.
                            m_S_END_CONF.update(m_S_CONFLIST._confList);
                            break;
                        case RSWInMessage.MessageType.S_CONF_INVUSER:
                            m_S_CONF_INVUSER.storeMessage(buffer, 2);
                            m_S_CONF_INVUSER.update(m_S_CONFLIST._confList);
                            break;
                        case RSWInMessage.MessageType.S_CONF_DROPUSER:
                            m_S_DROP_CONFUSER.storeMessage(buffer, 2);
                            m_S_DROP_CONFUSER.update(m_S_CONFLIST._confList);
                            break;
                        case RSWInMessage.MessageType.S_REQJOIN_CONF:
                            m_S_REQJOIN_CONF.storeMessage(buffer, 2);
                            m_S_REQJOIN_CONF.update(m_S_CONFLIST._confList);
                            break;
                        case RSWInMessage.MessageType.S_START_CONFLIST:
                        case RSWInMessage.MessageType.S_CONT_CONFLIST:
                            m_S_CONFLIST.storeMessage(buffer, 2);
                            m_S_CONFLIST.update();
                            break;
                        case RSWInMessage.MessageType.S_CONF_UPDATE:
                            m_S_CONF_UPDATE.storeMessage(buffer, 2);
                            // Gets this user's name along with the four conference lists it may
                            // change.
                            m_S_CONF_UPDATE.update(m_username, m_S_ACTLIST._activeList, m_S_PARLIST._invitedList, m_S_PARLIST._joinedList, m_S_QLIST._queuedList);
                            break;
                        case RSWInMessage.MessageType.S_START_PARLIST:
                        case RSWInMessage.MessageType.S_CONT_PARLIST:
                            m_S_PARLIST.storeMessage(buffer, 2);
                            m_S_PARLIST.update();
                            break;
                        case RSWInMessage.MessageType.S_START_QLIST:
                        case RSWInMessage.MessageType.S_CONT_QLIST:
                            m_S_QLIST.storeMessage(buffer, 2);
                            // queued users are in Conference, not on the CALL list: their names come from the participant list
                            m_S_QLIST.update(m_S_PARLIST._joinedList, m_S_PARLIST._joinedList);
                            break;
                        case RSWInMessage.MessageType.S_ACTLIST:
                            m_S_ACTLIST.storeMessage(buffer, 2);
                            // The on-air update resolves users against both the user list and the
                            // joined list.
                            m_S_ACTLIST.update(m_S_USERLIST._userList, m_S_PARLIST._joinedList);
                            break;
                        case RSWInMessage.MessageType.S_KEEPALIVE:
                            Log.d("DALLERA", "Intentionally discard S_KEEPALIVE msg");
                            break;
                        // Unknown types are logged and skipped. Because every block has the same
                        // size, the next read still starts at a block boundary.
                        default:
                            Log.e("DALLERA", "MessageType: UNKNOWN " + msgType);
                    }
                }
                // A connection that a logout or a newer one closed is not lost.
                if (m_processMessageThread == this) reconnect();
            } catch (Exception e) {
                Log.e("DALLERA", "ProcessMessage Exception: " + e.getMessage());
                // Any exception, including a mid-block end of stream or a closed socket, counts as
                // a lost connection only while this is still the current reader.
                if (m_processMessageThread == this) reconnect();
            }
        }
    }




    /**
     * Only the chairman acts on an activate request from a conference update; activate then
     * releases, unqueues or requests the floor for that user, depending on which list holds them.
     */
    class ConfRSWActivateCallback extends DALLERACallback {
        @Override
        public void run(String username) {
            if (m_isChairman) {
                activate(username);
            }
        }
    }
}
