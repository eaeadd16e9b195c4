/*
 * Implements CAS's SessionMappingStorage by passing each call to an in-memory
 * HashMapBackedSessionMappingStorage, so ticket-to-session mappings live only in this JVM.
 * addSessionById records a mapping, and removeSessionByMappingId finds and drops a session by its
 * ticket.
 */
package net.garvolor.y9session;

import javax.servlet.http.HttpSession;

import org.jasig.cas.client.session.HashMapBackedSessionMappingStorage;
import org.jasig.cas.client.session.SessionMappingStorage;

/**
 * 服务票据与 HTTP 会话的对应，单点登出时据此找到会话
 */
public class Y9SessionMappingStorage implements SessionMappingStorage {

    private final SessionMappingStorage storage = new HashMapBackedSessionMappingStorage();

    @Override
    public HttpSession removeSessionByMappingId(String mappingId) {
        return storage.removeSessionByMappingId(mappingId);
    }

    @Override
    public void removeBySessionById(String sessionId) {
        storage.removeBySessionById(sessionId);
    }

    @Override
    public void addSessionById(String mappingId, HttpSession session) {
        storage.addSessionById(mappingId, session);
    }
}
