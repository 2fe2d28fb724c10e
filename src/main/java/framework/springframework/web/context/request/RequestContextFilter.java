/*
 * Servlet filter that binds each request to the current thread through RequestContextHolder for
 * the rest of the chain, then always clears it so a reused thread holds no request.
 */
package framework.springframework.web.context.request;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.filter.GenericFilterBean;

public class RequestContextFilter extends GenericFilterBean {

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		
		// The cast assumes an HTTP request; any other ServletRequest fails here before the chain
		// runs.
		RequestContextHolder.setRequest((HttpServletRequest) request);
		
		try{
			
			filterChain.doFilter(request, response);
			
		} finally {
			
			//线程重复利用，该线程仍然驻留，隐患:仍然保持HttpServletRequest的引用，导致没有释放
			
			RequestContextHolder.resetRequest();
			
		}
		
	}

}
