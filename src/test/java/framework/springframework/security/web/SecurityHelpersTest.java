/*
 * Exercises three Spring Security helpers with mock servlet objects. The first is a factory that
 * merges URL rules from a database mapping with configured ones into a
 * FilterInvocationSecurityMetadataSource. The second is an entry point that picks a login page by
 * request URI, and the third is an access-denied handler that answers Ajax requests with a script
 * and other requests with status 403.
 */
package framework.springframework.security.web;

import static org.junit.Assert.assertEquals;

import framework.springframework.security.web.access.ExtendAccessDeniedHandlerImpl;
import framework.springframework.security.web.access.intercept.DatabaseFilterInvocationSecurityMetadataSource;
import framework.springframework.security.web.access.intercept.DatabaseSecurityMetadataMapping;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;

public class SecurityHelpersTest {

	@Test
	public void metadataFromTheDatabaseMappingAndTheConfiguredOnes() throws Exception {
		DatabaseFilterInvocationSecurityMetadataSource factory = new DatabaseFilterInvocationSecurityMetadataSource();
		factory.setDatabaseSecurityMetadataMapping(new DatabaseSecurityMetadataMapping() {
			public Map<String, String> loadDatabaseSecurityMetadataMapping() {
				// The database key has no leading slash and no wildcard, yet it matches
				// /admin/users, and its value splits at the comma into two attributes in order.
				return Collections.singletonMap("admin/user", "ROLE_A,ROLE_B");
			}
		});
		// Matches any path below /report, as the daily/1 check shows.
		factory.setSecurityMetadataMappings(Collections.singletonMap("/report/**", "ROLE_C"));
		// Must run before getObject, which returns the built source.
		factory.afterPropertiesSet();
		FilterInvocationSecurityMetadataSource source = factory.getObject();

		assertEquals(Arrays.asList(new SecurityConfig("ROLE_A"), new SecurityConfig("ROLE_B")),
				source.getAttributes(invocation("GET", "/admin/users")));
		assertEquals(Arrays.asList(new SecurityConfig("ROLE_C")), source.getAttributes(invocation("GET", "/report/daily/1")));
		// the rules hold for every HTTP method
		assertEquals(Arrays.asList(new SecurityConfig("ROLE_C")), source.getAttributes(invocation("POST", "/report/daily/1")));
	}

	@Test
	public void loginPageByRequestUri() throws Exception {
		Map<String, String> loginUrls = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps the prefixes in insertion order.
		loginUrls.put("/admin/", "/admin/login.jsp");
		loginUrls.put("/shop/", "/login.jsp");
		MultiLoginUrlEntryPoint entryPoint = new MultiLoginUrlEntryPoint();
		entryPoint.setLoginUrls(loginUrls);

		assertEquals("/app/admin/login.jsp", redirect(entryPoint, "/app/admin/index"));
		// The request URIs include the /app context path and the admin page is still chosen; each
		// redirect gets the context path put in front.
		assertEquals("/app/login.jsp", redirect(entryPoint, "/app/other"));
	}

	@Test
	public void accessDeniedAnswersAjaxWithTheScript() throws Exception {
		ExtendAccessDeniedHandlerImpl handler = new ExtendAccessDeniedHandlerImpl();
		handler.setScriptCode("top.location='/login'");

		MockHttpServletRequest ajax = new MockHttpServletRequest();
		// This header marks the request as Ajax, so the script becomes the response body.
		ajax.addHeader("X-Requested-With", "XMLHttpRequest");
		MockHttpServletResponse response = new MockHttpServletResponse();
		handler.handle(ajax, response, new AccessDeniedException("denied"));
		assertEquals("top.location='/login'", response.getContentAsString());

		response = new MockHttpServletResponse();
		handler.handle(new MockHttpServletRequest(), response, new AccessDeniedException("denied"));
		// Without the header, the handler answers with status 403.
		assertEquals(403, response.getStatus());
	}

	private static FilterInvocation invocation(String method, String path) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, path);
		// FilterInvocation builds its request URL from the servlet path, so the path is set there
		// as well.
		request.setServletPath(path);
		return new FilterInvocation(request, new MockHttpServletResponse(), new MockFilterChain());
	}

	private static String redirect(MultiLoginUrlEntryPoint entryPoint, String uri) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setContextPath("/app");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A null exception is enough here; the target is read back from the mock response's
		// redirect.
		entryPoint.commence(request, response, null);
		return response.getRedirectedUrl();
	}
}
