/*
 * Tests RequestContextHolder through RequestContextFilter: a request bound only while the filter
 * chain runs, typed parameter and cookie lookups, and session timeout decisions driven by
 * Configure.SESSION_TIMEOUT. reset runs after each test and clears the bound request and the
 * timeout property, so no test sees another's state.
 */
package framework.springframework.web.context.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import framework.configure.Configure;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class RequestContextHolderTest {

	@After
	public void reset() {
		RequestContextHolder.resetRequest();
		Configure.configure().remove(Configure.SESSION_TIMEOUT);
	}

	@Test
	public void filterBindsTheRequestForTheChain() throws Exception {
		final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/list");
		request.addParameter("name", "Tom");
		request.addParameter("age", "3");
		// The "page" cookie holds only a space, and the typed lookup below is expected to give
		// null for it.
		request.setCookies(new Cookie("theme", "dark"), new Cookie("page", " "));
		// A one-element array lets the anonymous chain record that it ran; the check after
		// doFilter depends on it.
		final boolean[] called = { false };

		new RequestContextFilter().doFilter(request, new MockHttpServletResponse(), new FilterChain() {
			public void doFilter(ServletRequest req, ServletResponse res) {
				assertSame(request, RequestContextHolder.getRequest());
				assertEquals("Tom", RequestContextHolder.getParameter("name"));
				assertEquals(Integer.valueOf(3), RequestContextHolder.getParameter("age", Integer.class));
				assertEquals("dark", RequestContextHolder.cookie("theme"));
				assertNull(RequestContextHolder.cookie("page", Integer.class));
				called[0] = true;
			}
		});

		assertTrue(called[0]);
		// Once doFilter returns, the holder must no longer hold the request.
		assertNull(RequestContextHolder.getRequest());
	}

	@Test
	public void sessionTimeout() {
		Configure.configure().property(Configure.SESSION_TIMEOUT, "30");
		MockHttpSession old = new MockHttpSession() {
			@Override
			public long getLastAccessedTime() {
				// The last access is 31 minutes ago, one minute past the 30 configured above.
				return System.currentTimeMillis() - 31 * 60 * 1000L;
			}
		};

		// Expected outcomes: an old session on /login is not timed out, a requested id other than
		// the cookie's "s1" is, and an old session elsewhere is timed out and invalidated.
		assertFalse(isSessionTimeout(new MockHttpSession(), "/home", "s1"));
		assertFalse(isSessionTimeout(old, "/login", "s1"));
		assertTrue(isSessionTimeout(new MockHttpSession(), "/home", "other"));
		assertTrue(isSessionTimeout(old, "/home", "s1"));
		assertTrue(old.isInvalid());
	}

	private static boolean isSessionTimeout(MockHttpSession session, String pathInfo, String requestedSessionId) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setSession(session);
		request.setPathInfo(pathInfo);
		request.setRequestedSessionId(requestedSessionId);
		request.setCookies(new Cookie("JSESSIONID", "s1"));
		RequestContextHolder.setRequest(request);
		return RequestContextHolder.isSessionTimeout();
	}
}
