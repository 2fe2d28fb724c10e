/*
 * Handles denied access by writing a configured script body for Ajax requests, which it detects by
 * the X-Requested-With header. Other requests go to Spring's standard handler, which forwards to
 * an error page or sends 403.
 */
package framework.springframework.security.web.access;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.util.Assert;

public class ExtendAccessDeniedHandlerImpl extends AccessDeniedHandlerImpl {

    private String scriptCode;

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException)
            throws IOException, ServletException {
        if (isXMLHttpRequest(request)) {
            // Assert.notNull throws IllegalArgumentException when no script code was set, so Ajax
            // denials fail until setScriptCode is called.
            Assert.notNull(scriptCode, "script code not allow empty");
            // The encoding must be set before getWriter, or the writer ignores it.
            response.setCharacterEncoding("UTF8");
            response.getWriter().write(scriptCode);
        } else {
            super.handle(request, response, accessDeniedException);
        }
    }

    private boolean isXMLHttpRequest(HttpServletRequest request) {
        String headerValue = request.getHeader("x-requested-with");
        // The header name lookup ignores case, but the value must be exactly "XMLHttpRequest".
        return "XMLHttpRequest".equals(headerValue);
    }

    public void setScriptCode(String scriptCode) {
        this.scriptCode = scriptCode;
    }
}
