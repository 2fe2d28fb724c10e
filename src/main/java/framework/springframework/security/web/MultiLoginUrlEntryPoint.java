/*
 * Starts authentication by redirecting to a login page chosen from a map of URI fragments to login
 * paths.
 */
package framework.springframework.security.web;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class MultiLoginUrlEntryPoint implements AuthenticationEntryPoint {

    private Map<String, String> loginUrls;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
        String targetUrl = null;
        String url = request.getRequestURI();
        // without a matching key the last configured url is used
        for (Map.Entry<String, String> entry : loginUrls.entrySet()) {
            targetUrl = entry.getValue();
            // This is a substring match, not a prefix match: fragment "admin" matches
            // "/app/x/admin/y". Map iteration order decides which entry is tried first, so a
            // LinkedHashMap keeps the configured order.
            if (url.indexOf(entry.getKey()) > -1) {
                break;
            }
        }
        // Login paths are relative to the context path: context "/shop" plus "/login.jsp" gives
        // "/shop/login.jsp".
        targetUrl = request.getContextPath() + targetUrl;
        response.sendRedirect(targetUrl);
    }

    public void setLoginUrls(Map<String, String> loginUrls) {
        this.loginUrls = loginUrls;
    }

}
