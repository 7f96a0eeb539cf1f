// Stand-in for the voice-conference server (TCP 13250 and its UDP relay on 13258-13264), which
// cannot be had here. Written only from the client's own code in dallera.letstalk: every message
// is one 202-byte block (0x78, type, body) whose body mirrors the client's javolution structs field
// for field, little-endian (the client reads server structs big-endian and swaps ids back). Users
// and passwords come from a plain users file, one "name password" a line. Plain JVM, no android
// classes; the state is real: users, logins, conferences, floor slots.
package standin;

import javolution.io.Struct;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

public class ConfServer {

    static final int BLOCK = 202, VERSION = 0x78, NAT_PORT = 13258, AUDIO_PORT = 13260;
    static final int MAX_CONFS = 10, GROUP_ID = 1, SERVER_ID = 1, END_MARKER = 2;
    // client message types (RSWOutMessage.MessageType)
    static final int C_USER_LOGIN = '0', C_PASS_CHG = '1', C_STS_CHG = '2', C_GET_USERLIST = '3',
            C_CREATE_CONF = 'I', C_END_CONF = 'S', C_LEAVE_CONF = 'T', C_CONF_ADDUSER = 'U',
            C_DROP_CONFUSER = 'Y', C_REQJOIN_CONF = 'a', C_GET_CONFLIST = 'c', C_READY_CONF = 'f',
            C_CONF_UPDATE = 'w';
    // server message types (RSWInMessage.MessageType, ConfManager.ProcessMessageThread)
    static final int S_USER_LOGIN = 0x40, S_PASS_CHG = 0x41, S_USERUPDATE = 0x48, S_CREATE_CONF = 0x50,
            S_END_CONF = 0x51, S_END_CONF_ABNORMAL = 0x52, S_CONF_INVUSER = 0x57, S_CONF_DROPUSER = 0x60,
            S_REQJOIN_CONF = 0x62, S_START_CONFLIST = 0x64, S_CONT_CONFLIST = 0x65, S_CONF_UPDATE = 0x68,
            S_START_PARLIST = 0x70, S_CONT_PARLIST = 0x71, S_START_QLIST = 0x73, S_CONT_QLIST = 0x74,
            S_ACTLIST = 0x76;
    // replies: S_USER_LOGIN and S_PASS_CHG; S_CREATE_CONF; S_REQJOIN_CONF
    static final int OK = 16, WRONG_PASSWORD = 17, NO_USER = 18, ALREADY_LOGGED_IN = 20;
    static final int CREATE_OK = 32, CREATE_MAX = 33, NO_INVITE = '!', CONF_ENDED = '"', JOIN_PAR = '$';
    // S_USERUPDATE opcodes and UserStatus values
    static final int NEWUPDATE = 57, UPDATE = 64, LOGOUT = 65, AVAILABLE = 80, CONFERENCE = 82, AWAY = 83;
    // conference ops (S_CONF_UPDATE.ConfOpEnum; REQ, REL and UNQ are also ConfOp's values)
    static final int JOIN = 0xC8, LEAVE = 0xC9, REQ = 0xCB, REL = 0xCC, UNQ = 0xCD, INQ = 0xCF,
            ACT = 0xD0, ABLEAVE = 0xD2, DROP = 0xD3, ADDPAR = 0xD4;
    static final int JOINED = 'W', NOT_JOINED = 'X', PARTICIPANT = 0x12, MULTIPOINT = 0x40, NORMAL = 0x21;
    static final int NAT_SIZE = 22, NAT_TRANSMIT = 1, NAT_DELETE = 4;

    // ---------------------------------------------------------------- wire structs
    // Each mirrors a client struct field for field: the same javolution types, so the same padding.

    /** Little-endian, like the client's outgoing structs. */
    static class LE extends Struct {
        @Override public ByteOrder byteOrder() { return ByteOrder.LITTLE_ENDIAN; }
    }

    /** Lays s over block b at off: reads and writes go straight to b (a heap buffer, no direct-buffer copy). */
    static <T extends Struct> T over(T s, byte[] b, int off) {
        s.setByteBuffer(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN), off);
        return s;
    }

    static class LoginInfo extends LE {   // C_USER_LOGIN.RSWLoginInfo
        final UTF8String name = new UTF8String(10), password = new UTF8String(10);
        final Unsigned8 client_type = new Unsigned8();
        final Unsigned16 video = new Unsigned16(), audio = new Unsigned16(), dc = new Unsigned16(), chat = new Unsigned16();
        final Unsigned8 status = new Unsigned8();
        final Unsigned32 local_ip = new Unsigned32();
    }
    static class LoginReply extends LE {   // S_USER_LOGIN.RSWLoginReply and S_PASS_CHG.RSWPassReply (one layout)
        final Unsigned8 reply_type = new Unsigned8();
        final Unsigned16 user_id = new Unsigned16(), group_id = new Unsigned16(), server_id = new Unsigned16();
        final UTF8String group_name = new UTF8String(10), server_name = new UTF8String(20);
        final Unsigned8 server_type = new Unsigned8();
        final Unsigned32 mlic_ip = new Unsigned32(), dc_ip = new Unsigned32();
        final Unsigned16 dc_confport = new Unsigned16(), dc_dataport = new Unsigned16();
        final Unsigned32 chat_ip = new Unsigned32();
        final Unsigned16 chat_port = new Unsigned16(), maxusers = new Unsigned16(), maxconf = new Unsigned16();
        final UTF8String org_name = new UTF8String(42), lic_no = new UTF8String(22);
        final Unsigned8 is_NATed = new Unsigned8(), is_closed_group = new Unsigned8(), is_trial = new Unsigned8();
        final Unsigned32 trial_period = new Unsigned32(), trial_hours = new Unsigned32(), lic_issue_day = new Unsigned32(),
                lic_issue_month = new Unsigned32(), lic_issue_year = new Unsigned32();
        final Unsigned16 maxServerActive = new Unsigned16();
    }
    static class PassInfo extends LE {   // C_PASS_CHG.PasswordInfo
        final UTF8String name = new UTF8String(10), password = new UTF8String(10), new_password = new UTF8String(10);
    }
    /** C_STS_CHG.RSWUpdateStatus; also C_READY_CONF.RSWReadyConf from its user_uid on (after conf_id, conf_op) */
    static class StatusInfo extends LE {
        final Unsigned16 user_id = new Unsigned16(), server_id = new Unsigned16();
        final Unsigned8 group_id = new Unsigned8();
        final Unsigned16 flag_logintype = new Unsigned16(), flag_video = new Unsigned16(), flag_audio = new Unsigned16(),
                flag_dc = new Unsigned16(), flag_chat = new Unsigned16(), flag_status = new Unsigned16(),
                flag_uid = new Unsigned16(), flag_other = new Unsigned16();
        final Unsigned8 login_type = new Unsigned8();
        final Unsigned16 video = new Unsigned16(), audio = new Unsigned16(), dc = new Unsigned16(), chat = new Unsigned16();
        final Unsigned8 user_status = new Unsigned8();
    }
    /** C_CREATE_CONF, S_CREATE_CONF and S_REQJOIN_CONF .RSWConfInfo (one layout). In the replies
     *  priority is S_CREATE_CONF's invited_status and S_REQJOIN_CONF's join status, criteria is
     *  S_CREATE_CONF's error_code, max_actives is S_REQJOIN_CONF's num_activecriteria. */
    static class ConfInfo extends LE {
        final Unsigned16 conf_id = new Unsigned16();
        final UTF8String conf_name = new UTF8String(17);
        final Unsigned8 priority = new Unsigned8();
        final UTF8String chair_name = new UTF8String(10);
        final Unsigned16 chair_uid = new Unsigned16(), chair_gid = new Unsigned16(), chair_sid = new Unsigned16();
        final Unsigned8 chair_logintype = new Unsigned8();
        final Unsigned16 video = new Unsigned16(), audio = new Unsigned16(), dc = new Unsigned16(), chat = new Unsigned16(),
                numofparty = new Unsigned16(), joinedparty = new Unsigned16(), numofobs = new Unsigned16(),
                joinedobs = new Unsigned16();
        final Unsigned8 criteria = new Unsigned8();
        final Unsigned16 max_actives = new Unsigned16();
        final Unsigned32 mcast_ip = new Unsigned32();
        final Unsigned16 stream_baseport = new Unsigned16();
        final UTF8String create_time = new UTF8String(20);
        final Unsigned8 inviteby = new Unsigned8();
        final UTF8String ParInfo = new UTF8String(40);
        final Unsigned16 chair_sock = new Unsigned16(), numoflocal = new Unsigned16(), numofremote = new Unsigned16();
        final Unsigned32 PartyList = new Unsigned32(), QueueList = new Unsigned32(), ConfDataList = new Unsigned32(),
                InvitedRemoteServers = new Unsigned32();
    }
    /** C_CONF_ADDUSER.RSWConfMsg (conf_op is numusers there), C_LEAVE_CONF, S_END_CONF, the head of
     *  C_READY_CONF, and the head of S_CONF_UPDATE (so its op is at block bytes 4-5). */
    static class ConfMsg extends LE {
        final Unsigned16 conf_id = new Unsigned16(), conf_op = new Unsigned16();
    }
    static class ConfReq extends LE {   // C_CONF_UPDATE, C_REQJOIN_CONF and C_DROP_CONFUSER .RSWConfInfo
        final Unsigned16 conf_id = new Unsigned16(), conf_op = new Unsigned16(), user_id = new Unsigned16(),
                group_id = new Unsigned16(), server_id = new Unsigned16();
        final Unsigned8 op_code = new Unsigned8();
        final UTF8String user_name = new UTF8String(10);
    }
    static class ParBrief extends LE {   // C_CONF_ADDUSER.RSWUserInfo, S_CONF_UPDATE.RSWBriefParInfo, S_ACTLIST.RSWParInfo
        final Unsigned16 user_id = new Unsigned16(), group_id = new Unsigned16(), server_id = new Unsigned16();
        final Unsigned8 op_code = new Unsigned8();
        final UTF8String user_name = new UTF8String(10);
    }
    static class ParDetail extends LE {   // S_PARLIST.RSWParInfo, S_CONF_UPDATE.RSWDetailParInfo
        final Unsigned16 user_id = new Unsigned16(), group_id = new Unsigned16();
        final UTF8String user_name = new UTF8String(10);
        final Unsigned16 server_id = new Unsigned16();
        final Unsigned8 invite_type = new Unsigned8(), login_type = new Unsigned8(), join_status = new Unsigned8();
        final Unsigned16 video_status = new Unsigned16(), audio_status = new Unsigned16(), dc_status = new Unsigned16(),
                chat_status = new Unsigned16();
    }
    static class QRec extends LE {   // S_QLIST.RSWParInfo
        final Unsigned16 user_id = new Unsigned16(), group_id = new Unsigned16();
    }
    static class UserRec extends LE {   // S_USERUPDATE.UpdateUserList
        final Unsigned8 opcode = new Unsigned8();
        final Unsigned16 user_id = new Unsigned16(), group_id = new Unsigned16();
        final UTF8String user_name = new UTF8String(10);
        final Unsigned8 client_type = new Unsigned8(), status = new Unsigned8();
        final Unsigned16 video = new Unsigned16(), audio = new Unsigned16(), dc = new Unsigned16(), chat = new Unsigned16();
    }
    static class Invitation extends LE {   // S_CONFLIST, S_CONF_INVUSER and S_CONF_DROPUSER .RSWInvitationInfo
        final Unsigned16 conf_id = new Unsigned16();
        final UTF8String conf_name = new UTF8String(15);
        final Unsigned8 criteria = new Unsigned8(), priority = new Unsigned8();
        final UTF8String create_time = new UTF8String(20);
        final Unsigned32 mcast_ip = new Unsigned32();
        final Unsigned16 stream_baseport = new Unsigned16();
        final Unsigned8 invite_type = new Unsigned8(), invite_method = new Unsigned8();
        final Unsigned16 chair_uid = new Unsigned16();
        final UTF8String chair_name = new UTF8String(10);
        final Unsigned16 chair_gid = new Unsigned16(), chair_sid = new Unsigned16();
        final Unsigned8 chair_logintype = new Unsigned8();
        final Unsigned16 num_activecriteria = new Unsigned16();
    }
    static class NatHeader extends LE {   // NATTraversal.RSWNATHeader, after its two version bytes 0x21 0x31
        final Unsigned32 mcast_ip = new Unsigned32(), local_ip = new Unsigned32(), port_type = new Unsigned32(),
                port_id = new Unsigned32(), msg_type = new Unsigned32();
    }

    static final int USER_REC = new UserRec().size(), BRIEF = new ParBrief().size(), DETAIL = new ParDetail().size(),
            QREC = new QRec().size(), INVITATION = new Invitation().size();

    // ---------------------------------------------------------------- state

    static final class User {
        final String name;
        final int id;
        String password;
        int status = AVAILABLE;
        Session session;            // null while logged out
        User(String name, int id, String password) { this.name = name; this.id = id; this.password = password; }
    }

    static final class Session {
        final Socket sock;
        final OutputStream out;
        User user;                  // null until logged in
        int loginType;              // LoginType byte: 0x51 remote, 0x55 NATed
        long localIp;
        final InetSocketAddress[] natRx = new InetSocketAddress[3];   // NAT-registered receive ports, by slot
        Session(Socket sock) throws IOException { this.sock = sock; sock.setTcpNoDelay(true); out = sock.getOutputStream(); }
        InetAddress peer() { return sock.getInetAddress(); }
    }

    static final class Conf {
        final int id, chairLoginType;
        final long mcast;
        final String name, created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        final User chair;
        final Map<User, Boolean> parties = new LinkedHashMap<>();   // invitees: false invited, true joined
        final User[] slots = new User[3];                           // on air; slot 0 is the chairman's
        final List<User> queue = new ArrayList<>();
        boolean ended;
        Conf(int id, String name, User chair, int chairLoginType) {
            this.id = id; this.name = name; this.chair = chair; this.chairLoginType = chairLoginType;
            // 239.192.hi.lo, the first octet in the low byte like the client's IPs (network order on the wire)
            mcast = 239L | 192L << 8 | (long) (id >> 8 & 0xFF) << 16 | (long) (id & 0xFF) << 24;
            slots[0] = chair;
        }
    }

    private final String m_host;
    private final int m_port;
    private final File m_usersFile;
    private ServerSocket m_server;
    private final List<DatagramSocket> m_relay = new ArrayList<>();       // NAT port, then slots 0..2
    private final List<Thread> m_threads = new ArrayList<>();             // accept and relay threads
    private final Map<String, User> m_users = new LinkedHashMap<>();      // by lower-case name
    private final Set<Session> m_sessions = new HashSet<>();
    private final Map<Integer, Conf> m_confs = new TreeMap<>();           // ended ones too: ids are not reused
    private final Map<InetSocketAddress, Conf> m_natTx = new HashMap<>(); // NAT-registered transmit ports
    private int m_nextUserId = 1, m_nextConfId = 1;

    public ConfServer(String host, int port, File usersFile) { m_host = host; m_port = port; m_usersFile = usersFile; }

    public synchronized void start() throws IOException {
        loadUsers();
        ServerSocket server = m_server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(m_host, m_port));
        m_threads.add(daemon(() -> {
            try {
                while (true) {
                    Socket sock = server.accept();
                    try { Session s = new Session(sock); synchronized (this) { m_sessions.add(s); } daemon(() -> serve(s)); }
                    catch (IOException e) { close(sock); }
                }
            } catch (IOException e) { /* closed by stop() */ }
        }));
    }

    public int getPort() { return m_server.getLocalPort(); }

    public synchronized void startRelay() throws IOException {
        if (!m_relay.isEmpty()) return;
        try {
            for (int slot = -1; slot < 3; slot++) {
                int port = slot < 0 ? NAT_PORT : AUDIO_PORT + 2 * slot;
                DatagramSocket ds = new DatagramSocket(new InetSocketAddress(m_host, port));
                int sl = slot;
                m_relay.add(ds);
                m_threads.add(daemon(() -> relay(ds, sl)));
            }
        } catch (IOException e) {
            for (DatagramSocket ds : m_relay) ds.close();
            m_relay.clear();
            throw e;
        }
    }

    /** Closes everything and waits for the accept and relay threads, so the ports are free on return. */
    public void stop() {
        List<Thread> threads;
        synchronized (this) {
            close(m_server);
            for (DatagramSocket ds : m_relay) ds.close();
            for (Session s : m_sessions) close(s.sock);
            m_relay.clear();
            threads = new ArrayList<>(m_threads);
            m_threads.clear();
        }
        for (Thread t : threads) try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    // ---------------------------------------------------------------- TCP

    private void serve(Session s) {
        byte[] b = new byte[BLOCK];
        try {
            DataInputStream in = new DataInputStream(s.sock.getInputStream());
            while (true) {
                in.readFully(b);
                synchronized (this) {
                    try { if ((b[0] & 0xFF) == VERSION) handle(s, b); } catch (RuntimeException e) { e.printStackTrace(); }
                }
            }
        } catch (IOException e) {
            synchronized (this) { logout(s); }   // the connection is gone: its user logs out
        }
    }

    private void handle(Session s, byte[] b) {
        int type = b[1] & 0xFF;
        User u = s.user;
        if (type == C_USER_LOGIN) login(s, b);
        else if (type == C_PASS_CHG) changePassword(s, b);
        else if (u != null) switch (type) {   // the rest needs a login
            case C_GET_USERLIST: sendUserList(u); break;
            case C_GET_CONFLIST: sendConfList(u); break;
            case C_STS_CHG: setStatus(u, over(new StatusInfo(), b, 2).user_status.get()); break;
            case C_CREATE_CONF: create(s, b); break;
            case C_CONF_ADDUSER: addUsers(u, b); break;
            case C_REQJOIN_CONF: requestJoin(s, b); break;
            case C_READY_CONF: ready(u, b); break;
            case C_CONF_UPDATE: floor(u, b); break;
            case C_DROP_CONFUSER: drop(u, b); break;
            case C_LEAVE_CONF: leave(u, live(over(new ConfMsg(), b, 2).conf_id.get())); break;
            case C_END_CONF: end(u); break;
            default: break;
        }
    }

    private void login(Session s, byte[] b) {
        LoginInfo in = over(new LoginInfo(), b, 2);
        User u = m_users.get(in.name.get().toLowerCase());
        int reply = u == null ? NO_USER : !u.password.equals(in.password.get()) ? WRONG_PASSWORD
                : (u.session != null && u.session != s) || (s.user != null && s.user != u) ? ALREADY_LOGGED_IN : OK;
        send(s, account(S_USER_LOGIN, reply, reply == OK ? u : null));
        if (reply != OK || s.user == u) return;
        s.user = u; u.session = s;
        s.loginType = in.client_type.get(); s.localIp = in.local_ip.get();
        setStatus(u, in.status.get());   // an UPDATE record of the new user to the others
    }

    private void logout(Session s) {
        m_sessions.remove(s);
        close(s.sock);
        User u = s.user;
        if (u == null || u.session != s) return;
        detach(u, true);
        u.session = null; u.status = AVAILABLE;
        for (User o : online()) send(o.session, userUpdate(LOGOUT, Collections.singletonList(u)));
    }

    /** S_USER_LOGIN or S_PASS_CHG */
    private byte[] account(int type, int reply, User u) {
        byte[] b = block(type);
        LoginReply r = over(new LoginReply(), b, 2);
        r.reply_type.set((short) reply);
        if (u != null) { r.user_id.set(u.id); r.group_id.set(GROUP_ID); r.server_id.set(SERVER_ID); }
        r.server_name.set("ConfServer stand-in");
        r.maxusers.set(m_users.size()); r.maxconf.set(MAX_CONFS); r.maxServerActive.set(2);
        return b;
    }

    private void setStatus(User u, int status) {
        u.status = status >= AVAILABLE && status <= AWAY ? status : AVAILABLE;
        for (User o : online()) if (o != u) send(o.session, userUpdate(UPDATE, Collections.singletonList(u)));
    }

    /** The client rebuilds its CALL list from one NEWUPDATE message and keeps only Available users,
     *  so up to 7 of them go there and any more one UPDATE each. With no one else available the
     *  NEWUPDATE holds no record. */
    private void sendUserList(User u) {
        List<User> others = online().stream().filter(o -> o != u && o.status == AVAILABLE).collect(Collectors.toList());
        int first = Math.min(others.size(), (BLOCK - 3) / USER_REC);
        send(u.session, userUpdate(NEWUPDATE, others.subList(0, first)));
        for (User o : others.subList(first, others.size())) send(u.session, userUpdate(UPDATE, Collections.singletonList(o)));
    }

    /** S_USERUPDATE: records, then 0x02 where the next record would start. */
    private byte[] userUpdate(int opcode, List<User> users) {
        byte[] b = block(S_USERUPDATE);
        int off = 2;
        for (User o : users) {
            UserRec r = over(new UserRec(), b, off);
            r.opcode.set((short) opcode); r.user_id.set(o.id); r.group_id.set(GROUP_ID); r.user_name.set(o.name);
            r.client_type.set((short) (o.session != null ? o.session.loginType : 0));
            r.status.set((short) o.status); r.audio.set(1);
            off += USER_REC;
        }
        b[off] = END_MARKER;
        return b;
    }

    /** One invitation a message (S_CONFLIST reads one record each), a marker after the last one. */
    private void sendConfList(User u) {
        List<Conf> list = live().stream().filter(c -> Boolean.FALSE.equals(c.parties.get(u))).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++) {
            byte[] b = invitation(i == 0 ? S_START_CONFLIST : S_CONT_CONFLIST, list.get(i));
            if (i == list.size() - 1) b[2 + INVITATION] = END_MARKER;
            send(u.session, b);
        }
    }

    /** S_CONFLIST, S_CONF_INVUSER or S_CONF_DROPUSER */
    private byte[] invitation(int type, Conf c) {
        byte[] b = block(type);
        Invitation v = over(new Invitation(), b, 2);
        v.conf_id.set(c.id); v.conf_name.set(cut(c.name, 14)); v.create_time.set(c.created);
        v.criteria.set((short) MULTIPOINT); v.priority.set((short) NORMAL); v.invite_type.set((short) PARTICIPANT);
        v.mcast_ip.set(c.mcast); v.stream_baseport.set(AUDIO_PORT); v.num_activecriteria.set(2);
        v.chair_uid.set(c.chair.id); v.chair_name.set(c.chair.name); v.chair_gid.set(GROUP_ID); v.chair_sid.set(SERVER_ID);
        v.chair_logintype.set((short) c.chairLoginType);
        return b;
    }

    // ---------------------------------------------------------------- conferences

    private void create(Session s, byte[] b) {
        String name = over(new ConfInfo(), b, 2).conf_name.get().trim();
        detach(s.user, false);
        Conf c = null;
        if (live().size() < MAX_CONFS) {
            c = new Conf(m_nextConfId++, name.isEmpty() ? s.user.name : name, s.user, s.loginType);
            m_confs.put(c.id, c);
        }
        send(s, confReply(S_CREATE_CONF, c != null ? CREATE_OK : CREATE_MAX, c, 0));
    }

    /** S_CREATE_CONF or S_REQJOIN_CONF */
    private byte[] confReply(int type, int status, Conf c, int confId) {
        byte[] b = block(type);
        ConfInfo r = over(new ConfInfo(), b, 2);
        r.conf_id.set(c != null ? c.id : confId);
        r.priority.set((short) status);
        if (type == S_CREATE_CONF && status != CREATE_OK) r.criteria.set((short) status);   // error_code
        if (c == null) return b;
        r.conf_name.set(cut(c.name, 16)); r.create_time.set(c.created);
        r.chair_name.set(c.chair.name); r.chair_uid.set(c.chair.id); r.chair_gid.set(GROUP_ID); r.chair_sid.set(SERVER_ID);
        r.chair_logintype.set((short) c.chairLoginType);
        r.audio.set(1); r.numofparty.set(c.parties.size()); r.joinedparty.set(joined(c).size());
        if (type == S_REQJOIN_CONF) r.criteria.set((short) MULTIPOINT);
        r.max_actives.set(2); r.mcast_ip.set(c.mcast); r.stream_baseport.set(AUDIO_PORT);
        return b;
    }

    private void addUsers(User u, byte[] b) {
        ConfMsg head = over(new ConfMsg(), b, 2);
        Conf c = live(head.conf_id.get());
        if (c == null || c.chair != u) return;
        List<User> added = new ArrayList<>();
        ParBrief e = new ParBrief();
        for (int i = 0; i < Math.min(head.conf_op.get(), (BLOCK - 6) / BRIEF); i++) {
            over(e, b, 6 + i * BRIEF);
            User t = find(e.user_name.get(), e.user_id.get());
            if (t == null || t == c.chair || c.parties.containsKey(t)) continue;
            c.parties.put(t, false);
            added.add(t);
            send(t.session, invitation(S_CONF_INVUSER, c));
        }
        // the chairman lists its invitees itself; the joined parties learn of them by ADDPAR
        for (byte[] m : list(c, added, DETAIL, 6, -1, -1)) for (User j : joined(c)) send(j.session, m);
    }

    private void requestJoin(Session s, byte[] b) {
        int id = over(new ConfReq(), b, 2).conf_id.get();
        Conf c = m_confs.get(id);
        int status = c == null || c.ended ? CONF_ENDED : c.parties.containsKey(s.user) ? JOIN_PAR : NO_INVITE;
        send(s, confReply(S_REQJOIN_CONF, status, c, id));
    }

    /** The others get JOIN; the joiner gets the participant, queue and active lists. */
    private void ready(User u, byte[] b) {
        Conf c = live(over(new ConfMsg(), b, 2).conf_id.get());
        if (c == null || !c.parties.containsKey(u)) return;
        if (confOf(u) != c) detach(u, false);
        if (!c.parties.get(u)) bcast(c, brief(c, JOIN, u, 0));   // before u counts as joined
        c.parties.put(u, true);
        List<User> all = new ArrayList<>(c.parties.keySet());
        all.add(0, c.chair);
        for (byte[] m : list(c, all, DETAIL, 2, S_START_PARLIST, S_CONT_PARLIST)) send(u.session, m);
        for (byte[] m : list(c, c.queue, QREC, 2, S_START_QLIST, S_CONT_QLIST)) send(u.session, m);
        byte[] m = block(S_ACTLIST);   // a 4-byte count, the records, then a record starting 0
        for (int slot = 0, off = 6; slot < 3; slot++)
            if (c.slots[slot] != null) { brief(m, off, c.slots[slot], slot); off += BRIEF; m[2]++; }
        send(u.session, m);
        int status = over(new StatusInfo(), b, 6).user_status.get();   // C_READY_CONF's status
        setStatus(u, status != 0 ? status : CONFERENCE);
    }

    /** Participant (ParDetail) or queue (QRec) records from off, as many blocks as needed, each
     *  ending at a record 02 00 00. A start type of -1 makes ADDPAR conference updates. */
    private List<byte[]> list(Conf c, List<User> users, int size, int off, int startType, int contType) {
        List<byte[]> blocks = new ArrayList<>();
        int per = (BLOCK - off - 3) / size;
        for (int i = 0; i == 0 && startType >= 0 || i < users.size(); i += per) {
            byte[] m = startType < 0 ? confUpdate(c, ADDPAR) : block(i == 0 ? startType : contType);
            int at = off;
            for (User t : users.subList(i, Math.min(users.size(), i + per))) {
                if (size == DETAIL) detail(m, at, c, t);
                else { QRec q = over(new QRec(), m, at); q.user_id.set(t.id); q.group_id.set(GROUP_ID); }
                at += size;
            }
            m[at] = END_MARKER;
            blocks.add(m);
        }
        return blocks;
    }

    /** C_CONF_UPDATE: REQ gives ACT (slot 1 or 2) or INQ; REL frees the slot; UNQ leaves the queue. */
    private void floor(User u, byte[] b) {
        ConfReq r = over(new ConfReq(), b, 2);
        Conf c = live(r.conf_id.get());
        User t = find(r.user_name.get(), r.user_id.get());
        if (c == null || t == null || !Boolean.TRUE.equals(c.parties.get(t)) || (u != c.chair && u != t)) return;
        int slot = slotOf(c, t);
        if (r.conf_op.get() == REQ && slot < 0 && !c.queue.contains(t)) {
            int free = c.slots[1] == null ? 1 : c.slots[2] == null ? 2 : -1;
            if (free > 0) c.slots[free] = t;
            else c.queue.add(t);
            bcast(c, free > 0 ? brief(c, ACT, t, free) : brief(c, INQ, t, 0));
        } else if (r.conf_op.get() == REL && slot > 0) {
            c.slots[slot] = null; bcast(c, brief(c, REL, t, slot)); promote(c, slot);
        } else if (r.conf_op.get() == UNQ && c.queue.remove(t)) {
            bcast(c, brief(c, UNQ, t, 0));
        }
    }

    /** The next queued user goes on air in the freed slot. */
    private void promote(Conf c, int slot) {
        if (c.queue.isEmpty()) return;
        bcast(c, brief(c, ACT, c.slots[slot] = c.queue.remove(0), slot));
    }

    private void leave(User u, Conf c) {
        if (c != null && Boolean.TRUE.equals(c.parties.get(u))) leave(c, u, LEAVE);
    }

    /** Back to invited. The client's LEAVE leaves its ON AIR list alone, so a speaker is released first. */
    private void leave(Conf c, User u, int op) {
        int slot = slotOf(c, u);
        c.parties.put(u, false); c.queue.remove(u);
        if (slot > 0) { c.slots[slot] = null; bcast(c, brief(c, REL, u, slot)); }
        bcast(c, brief(c, op, u, 0));
        if (slot > 0) promote(c, slot);
    }

    private void drop(User u, byte[] b) {
        ConfReq r = over(new ConfReq(), b, 2);
        Conf c = live(r.conf_id.get());
        User t = find(r.user_name.get(), r.user_id.get());
        if (c == null || c.chair != u || t == null || !c.parties.containsKey(t)) return;
        int slot = slotOf(c, t);
        c.parties.remove(t); c.queue.remove(t);
        if (slot > 0) c.slots[slot] = null;
        bcast(c, brief(c, DROP, t, Math.max(slot, 0)));
        send(t.session, invitation(S_CONF_DROPUSER, c));
        if (slot > 0) promote(c, slot);
    }

    /** C_END_CONF has no body: the conference is the one the sender chairs. */
    private void end(User u) {
        Conf c = confOf(u);
        if (c != null && c.chair == u) endConf(c, S_END_CONF);
    }

    /** S_END_CONF to every invitee, joined or not (not to the chairman); later joins get CONF_ENDED. */
    private void endConf(Conf c, int type) {
        c.ended = true;
        byte[] b = block(type);
        over(new ConfMsg(), b, 2).conf_id.set(c.id);
        for (User t : c.parties.keySet()) send(t.session, b);
    }

    /** Takes u out of its conference: a chairman ends it, a participant leaves it. */
    private void detach(User u, boolean abnormal) {
        Conf c = confOf(u);
        if (c != null && c.chair == u) endConf(c, abnormal ? S_END_CONF_ABNORMAL : S_END_CONF);
        else if (c != null) leave(c, u, abnormal ? ABLEAVE : LEAVE);
    }

    /** S_CONF_UPDATE: conf id at bytes 2-3, op at 4-5, records from 6. */
    private byte[] confUpdate(Conf c, int op) {
        byte[] b = block(S_CONF_UPDATE);
        ConfMsg h = over(new ConfMsg(), b, 2);
        h.conf_id.set(c.id); h.conf_op.set(op);
        return b;
    }

    /** A conference update with one brief record; byte 24 stays 0, which marks it brief. */
    private byte[] brief(Conf c, int op, User t, int slot) {
        byte[] b = confUpdate(c, op);
        brief(b, 6, t, slot);
        return b;
    }

    private void brief(byte[] b, int off, User t, int slot) {
        ParBrief p = over(new ParBrief(), b, off);
        p.user_id.set(t.id); p.group_id.set(GROUP_ID); p.server_id.set(SERVER_ID);
        p.op_code.set((short) slot);   // the active slot, for ACT, REL and S_ACTLIST
        p.user_name.set(t.name);
    }

    private void detail(byte[] b, int off, Conf c, User t) {
        ParDetail d = over(new ParDetail(), b, off);
        d.user_id.set(t.id); d.user_name.set(t.name); d.server_id.set(SERVER_ID);
        d.group_id.set(GROUP_ID);   // never 0, or a user id 2 would read as the end marker 02 xx 00
        d.invite_type.set((short) PARTICIPANT); d.login_type.set((short) (t.session != null ? t.session.loginType : 0));
        d.join_status.set((short) (t == c.chair || Boolean.TRUE.equals(c.parties.get(t)) ? JOINED : NOT_JOINED));
        d.audio_status.set(1);
    }

    /** To the chairman and the joined parties. */
    private void bcast(Conf c, byte[] b) { for (User m : members(c)) send(m.session, b); }

    private static List<User> joined(Conf c) {
        return c.parties.keySet().stream().filter(c.parties::get).collect(Collectors.toList());
    }

    private static List<User> members(Conf c) { List<User> l = joined(c); l.add(0, c.chair); return l; }
    private List<Conf> live() { return m_confs.values().stream().filter(c -> !c.ended).collect(Collectors.toList()); }

    private Conf live(int id) { Conf c = m_confs.get(id); return c != null && !c.ended ? c : null; }
    /** The live conference u chairs or has joined. */
    private Conf confOf(User u) {
        for (Conf c : live()) if (c.chair == u || Boolean.TRUE.equals(c.parties.get(u))) return c;
        return null;
    }

    private static int slotOf(Conf c, User u) { return Arrays.asList(c.slots).indexOf(u); }

    /** By name (ConfManager.drop sends id 0 for a name it cannot place), else by id. */
    private User find(String name, int id) {
        User u = m_users.get(name.toLowerCase());
        if (u == null) for (User o : m_users.values()) if (o.id == id) u = o;
        return u;
    }

    private List<User> online() { return m_users.values().stream().filter(u -> u.session != null).collect(Collectors.toList()); }

    // ---------------------------------------------------------------- users file

    /** "name password" a line; blank lines and lines starting # are skipped. Ids go 1, 2, ... in file order. */
    private void loadUsers() throws IOException {
        for (String line : Files.readAllLines(m_usersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 2);
            if (f[0].isEmpty() || f[0].startsWith("#") || m_users.containsKey(f[0].toLowerCase())) continue;
            if ((m_nextUserId & 0xFF) == 0) m_nextUserId++;   // a low byte 0 would end the active list
            m_users.put(f[0].toLowerCase(), new User(f[0], m_nextUserId++, f.length > 1 ? f[1].trim() : ""));
        }
    }

    private void changePassword(Session s, byte[] b) {
        PassInfo in = over(new PassInfo(), b, 2);
        User u = m_users.get(in.name.get().toLowerCase());
        String np = in.new_password.get().trim();
        int reply = u == null ? NO_USER : !u.password.equals(in.password.get()) || np.isEmpty() ? WRONG_PASSWORD : OK;
        if (reply == OK) {
            u.password = np;
            try {   // the users file gets the new password, its other lines stay as they are
                List<String> lines = new ArrayList<>();
                for (String line : Files.readAllLines(m_usersFile.toPath(), StandardCharsets.UTF_8))
                    lines.add(line.trim().split("\\s+", 2)[0].equalsIgnoreCase(u.name) ? u.name + " " + np : line);
                Files.write(m_usersFile.toPath(), lines, StandardCharsets.UTF_8);
            } catch (IOException e) { System.err.println("ConfServer: cannot write " + m_usersFile + ": " + e); }
        }
        send(s, account(S_PASS_CHG, reply, reply == OK ? u : null));
    }

    // ---------------------------------------------------------------- UDP relay

    private void relay(DatagramSocket ds, int slot) {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        try {
            for (byte[] d = p.getData(); ; p.setLength(d.length)) {
                ds.receive(p);
                synchronized (this) {
                    if (p.getLength() == NAT_SIZE && d[0] == 0x21 && d[1] == 0x31) nat(p);
                    else if (slot >= 0 && !m_relay.isEmpty()) forward(ds, p, slot);
                }
            }
        } catch (IOException e) { /* closed by stop() */ }
    }

    /** NAT init / keepalive / delete: to 13258 from a receive port, it registers where that member
     *  gets slot port_id / 2; to an audio port from a transmit port, it tells whose audio comes from there. */
    private void nat(DatagramPacket p) {
        NatHeader h = over(new NatHeader(), p.getData(), 2);
        InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
        boolean del = h.msg_type.get() == NAT_DELETE;
        Conf c = null;
        for (Conf x : live()) if (x.mcast == h.mcast_ip.get()) c = x;
        if (h.port_type.get() == NAT_TRANSMIT) { if (del || c == null) m_natTx.remove(from); else m_natTx.put(from, c); return; }
        Session m = null;   // the member at that IP, preferably the one with that local IP
        for (User u : c == null ? new ArrayList<User>() : members(c)) {
            Session s = u.session;
            if (s != null && s.peer().equals(p.getAddress()) && (m == null || m.localIp != h.local_ip.get())) m = s;
        }
        int slot = (int) (h.port_id.get() / 2);
        if (m != null && slot < 3) m.natRx[slot] = del ? null : from;
    }

    /** Audio on 13260 + 2 x slot goes to the other members of the conference whose speaker holds that slot. */
    private void forward(DatagramSocket ds, DatagramPacket p, int slot) {
        InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
        Conf conf = m_natTx.get(from);
        if (conf == null || conf.ended || conf.slots[slot] == null) {
            conf = null;
            for (Conf c : live()) {
                Session s = c.slots[slot] != null ? c.slots[slot].session : null;
                if (conf == null && s != null && s.peer().equals(from.getAddress())) conf = c;
            }
        }
        if (conf == null || own(from)) return;
        Map<InetSocketAddress, DatagramSocket> to = new LinkedHashMap<>();
        for (User u : members(conf)) {
            Session s = u.session;
            if (s == null || u == conf.slots[slot]) continue;
            if (s.natRx[slot] != null) to.put(s.natRx[slot], m_relay.get(0));   // back through the NAT pinhole
            else to.putIfAbsent(new InetSocketAddress(s.peer(), AUDIO_PORT + 2 * slot), ds);
        }
        to.remove(from);
        to.keySet().removeIf(this::own);
        for (Map.Entry<InetSocketAddress, DatagramSocket> e : to.entrySet())
            try { e.getValue().send(new DatagramPacket(p.getData(), p.getLength(), e.getKey())); } catch (IOException x) { }
    }

    private boolean own(InetSocketAddress a) {
        for (DatagramSocket ds : m_relay) if (a.equals(ds.getLocalSocketAddress())) return true;
        return false;
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] block(int type) { byte[] b = new byte[BLOCK]; b[0] = (byte) VERSION; b[1] = (byte) type; return b; }

    /** One block in one write; a failing connection is closed, and its reader logs the user out. */
    private static void send(Session s, byte[] b) {
        if (s != null) try { s.out.write(b); s.out.flush(); } catch (IOException e) { close(s.sock); }
    }

    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }
    private static void close(Closeable c) { try { if (c != null) c.close(); } catch (IOException e) { /* closed */ } }
    private static Thread daemon(Runnable r) { Thread t = new Thread(r, "ConfServer"); t.setDaemon(true); t.start(); return t; }

    /** args: [host [port [usersFile]]] [--relay]; defaults 127.0.0.1 13250 stubs/standin/users.txt */
    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        boolean relay = a.remove("--relay");
        String host = a.size() > 0 ? a.get(0) : "127.0.0.1";
        File users = new File(a.size() > 2 ? a.get(2) : "stubs/standin/users.txt");
        ConfServer s = new ConfServer(host, a.size() > 1 ? Integer.parseInt(a.get(1)) : 13250, users);
        s.start();
        if (relay) s.startRelay();
        System.out.println("ConfServer on " + host + ":" + s.getPort() + (relay ? ", UDP relay on 13258-13264" : "")
                + ", users from " + users.getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();   // the server's threads are daemons
    }
}
