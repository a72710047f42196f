/*
 * Logs chat sessions into room1 on the running service and checks what members hear from each
 * other. Every call answers through one shared ack that appends to answers; answer() waits for the
 * oldest entry and removes it, so replies are read in the order their calls were made. Heard
 * records an observer's messages and force logouts, and every session created is released after
 * each test.
 */
package com.taldelor.live.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelor.live.LiveServiceTest;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GLChatSessionTest extends LiveServiceTest {
    private final List<GLChatSession> sessions = new ArrayList<>();
    private final List<Data> answers = new ArrayList<>();
    /**
     * The method reference makes every reply an entry in answers; rawtypes is suppressed because
     * Ack is used without a type argument.
     */
    @SuppressWarnings("rawtypes")
    private final Ack ack = answers::add;

    /** Records what an observer hears: the messages, and "forced" on a force logout. */
    private static class Heard implements ChatObserver {
        final List<Object> events = new ArrayList<>();

        public void onReceiveMessage(GLChatSession session, Message message) {
            events.add(message);
        }

        public void onForceLogout(GLChatSession session) {
            events.add("forced");
        }

        public void onReloginSuccess(GLChatSession session) {
        }

        public void onReloginFailed(GLChatSession session) {
        }

        public void onRelogining(GLChatSession session) {
        }

        public void onDisconnected(GLChatSession session) {
        }
    }

    @After
    public void logout() {
        sessions.forEach(GLChatSession::release);
    }

    private Data answer() throws InterruptedException {
        await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @SuppressWarnings("unchecked")
    private GLChatSession login(String token, Heard heard) throws InterruptedException {
        GLChatSession session = new GLChatSession(new GLRoomSession("room1", token));
        sessions.add(session);
        session.addObserver(heard);
        session.login(ack);
        // Only an accepted login returns from this helper, so the 401 test builds its session by
        // hand instead.
        assertEquals(200, answer().getCode());
        // A second connection on the same URL would share the first's socket.
        GLConfig.setServiceUrl(service.getUrl().replace("127.0.0.1", "localhost"));
        return session;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void membersExchangeMessagesAndCount() throws Exception {
        // Bob's token joins the room before either member logs in.
        room.addToken("tok-b", "bob", "Bob");
        Heard alice = new Heard();
        Heard bob = new Heard();
        GLChatSession a = login("tok-a", alice);
        GLChatSession b = login("tok-b", bob);
        assertEquals("Bob", b.getNickname());

        Message sent = new TextMessage();
        sent.setText("hi bob");
        sent.setExtra("{\"color\":\"red\"}");
        a.sendMessage(sent, ack);
        assertEquals(200, answer().getCode());
        await(() -> !bob.events.isEmpty());
        Message text = (Message) bob.events.get(0);
        assertTrue(text instanceof TextMessage);
        assertEquals("hi bob", text.getText());
        assertEquals("{\"color\":\"red\"}", text.getExtra());
        // Sender and receiver fields come from the tokens' accounts: alice and Alice for tok-a,
        // bob for tok-b.
        assertEquals("alice", text.getSenderId());
        assertEquals("Alice", text.getSenderNickname());
        assertEquals("bob", text.getRecvId());

        b.sendNotify("bob joined", ack);
        assertEquals(200, answer().getCode());
        await(() -> !alice.events.isEmpty());
        Message notify = (Message) alice.events.get(0);
        assertTrue(notify instanceof NotifyMessage);
        assertEquals("bob joined", notify.getText());
        assertEquals("Bob", notify.getSenderNickname());
        // Bob's own list still holds only Alice's text, so the sender of a notify does not hear it
        // back.
        assertEquals(1, bob.events.size());

        // A text without extra doesn't arrive with the one before's.
        a.sendText("again", ack);
        assertEquals(200, answer().getCode());
        await(() -> bob.events.size() > 1);
        assertNull(((Message) bob.events.get(1)).getExtra());

        // Both sessions are still logged in, so the room counts two members.
        a.getRoomMemberCount(ack);
        GetMemberCountAck count = (GetMemberCountAck) answer();
        assertEquals(200, count.getCode());
        assertEquals(2, count.getCount());
    }

    @Test
    public void secondLoginWithSameTokenForcesTheFirstOut() throws Exception {
        Heard first = new Heard();
        login("tok-a", first);
        // The second login with tok-a is accepted on its own connection, and the first session's
        // observer is told it was forced out.
        login("tok-a", new Heard());
        await(() -> first.events.contains("forced"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void unknownTokenGets401AndCallsBeforeLoginMinus103() throws Exception {
        GLChatSession session = new GLChatSession(new GLRoomSession("room1", "tok-x"));
        sessions.add(session);
        // Calls made before login answer -103 through the same ack.
        session.getRoomMemberCount(ack);
        assertEquals(-103, answer().getCode());
        session.sendText("early", ack);
        assertEquals(-103, answer().getCode());

        session.login(ack);
        LoginAck refused = (LoginAck) answer();
        assertEquals(401, refused.getCode());
        // A refused login carries no account.
        assertNull(refused.getAccount());
    }
}
