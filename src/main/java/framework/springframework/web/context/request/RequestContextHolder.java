/*
 * Holds the current HTTP request and a name-to-cookie map in thread-local storage, so static
 * helpers can read parameters, cookies and the session without being passed the request.
 * setRequest must run first on the thread: it stores the request and builds the cookie map, and
 * resetRequest clears both. Cookie and session lookups return null when nothing is bound, while
 * both getParameter methods dereference the stored request directly. isSessionTimeout combines the
 * request path, a configured number of minutes and the session's last access time, and invalidates
 * the session when that time is exceeded.
 */
package framework.springframework.web.context.request;

import framework.configure.Configure;
import framework.util.DateUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class RequestContextHolder {
	
	private static final Logger log = Logger.getLogger(RequestContextHolder.class);
	
	private static final ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<HttpServletRequest>();
	/**
	 * Map from name to cookie, filled by initRequestCookies; when a name repeats, the later cookie
	 * in the request array replaces the earlier one.
	 */
	private static final ThreadLocal<Map<String, Cookie>> cookieHolder = new ThreadLocal<Map<String,Cookie>>();

	/**
	 * 重置为空引用
	 */
	public static void resetRequest(){
		requestHolder.remove();
		cookieHolder.remove();
	}

	/**
	 * 设置当前request，保存到ThreadLocal隔离变量中
	 * @param request
	 */
	public static void setRequest(HttpServletRequest request){
		// A null request clears both holders instead of storing null.
		if(request == null)
			resetRequest();
		else {
			requestHolder.set(request);
			initRequestCookies(request);
		}
	}

	/**
	 * 获取ThreadLocal存储的request，这是当前HttpRequest请求
	 * @return
	 */
	public static HttpServletRequest getRequest(){
		return requestHolder.get();
	}
	
	/**
	 * 获取当前会话
	 * @return
	 */
	public static HttpSession getSession(){
		return requestHolder.get() == null ? null : requestHolder.get().getSession();
	}

	/**
	 * 从request中获取指定参数
	 * @param name
	 * @return
	 */
	public static String getParameter(String name){
		return requestHolder.get().getParameter(name);
	}

	public static <T> T getParameter(String name, Class<T> valueType){
		
		String value = getRequest().getParameter(name);
		
		// Converts the raw parameter string to valueType through Commons BeanUtils converters.
		return (T) ConvertUtils.convert(value, valueType);
		
	}
	
	/**
	 * 获取request中所有cookie的名称
	 * @return
	 */
	public static Collection<String> getCookieNames(){
		return cookieHolder.get() == null ? null :  cookieHolder.get().keySet();
	}
	
	public static Collection<Cookie> getCookies(){
		return cookieHolder.get() == null ? null : cookieHolder.get().values();
	}
	
	/**
	 * 从requerst中获取指定 name的cookie
	 * @param name
	 * @return
	 */
	public static Cookie getCookie(String name){
		return cookieHolder.get() == null ? null : cookieHolder.get().get(name);
	}
	
	public static String cookie(String name){
		Cookie cookie = cookieHolder.get() == null ? null : cookieHolder.get().get(name);
		return cookie == null ? null : cookie.getValue();
	}
	
	public static <T> T cookie(String name, Class<T> valueType){
		
		String value = cookie(name);
		
		// Blank or missing values yield null instead of going through the converter.
		return StringUtils.hasText(value) ? (T)ConvertUtils.convert(value, valueType) : null;
		
	}

	/**
	 * 判断当前请求的会话是否为超时状态
	 * @return
	 */
	public static boolean isSessionTimeout(){
		
		HttpServletRequest request = getRequest();
		
		if(request == null){
			return true;
		}
		
		HttpSession session = getSession();
		
		if(session == null)
			return true;
		
		// Requests to the login path are never reported as timed out.
		if("/login".equals(getRequest().getPathInfo())){
			return false;
		}
		
		Integer timeout = Configure.get("session.timeout", Integer.class); // 获取session的超时时间 
		
		// A missing or non-positive setting turns timeout checking off.
		if(timeout == null || timeout < 1){
			return false;
		}
				
		String pathInfo = request.getPathInfo();
		
		String sessionId = request.getRequestedSessionId();
		
		String jsessionId = cookie("JSESSIONID");
		
		// Except on the root path, a requested session id that is absent or differs from the
		// JSESSIONID cookie counts as expired at once.
		if(!"/".equals(pathInfo) && (sessionId == null || !sessionId.equals(jsessionId))) // 已经是过期了
			return true;
				
		long lastAccessedTime = session.getLastAccessedTime(); // 获取上次访问session的时间
		
		long intervalTime = System.currentTimeMillis() - lastAccessedTime;
		
		log.debug("last accessed time: " +DateUtil.formatDateTime(new Date(lastAccessedTime)) + ", interval time: " +intervalTime);
		
		// The limit is in minutes, computed as int milliseconds: a timeout of 30 gives 1,800,000
		// ms, so an interval of 1,800,001 ms invalidates the session and reports a timeout.
		if(intervalTime > (timeout * 60 * 1000)){
			session.invalidate();
			return true;
		}

		return false;
		
	}
	
	private static final void initRequestCookies(HttpServletRequest request){
		
		Map<String, Cookie> cookies = new HashMap<String, Cookie>();
		
		Cookie[] cs = request.getCookies();
		
		// A request without cookies still gets an empty map, so per-name lookups return null
		// through the map rather than through the null-holder branch.
		if(cs != null && cs.length > 0){
			
			for(Cookie cookie : cs){
				cookies.put(cookie.getName(), cookie);
			}
			
		}
		
		cookieHolder.set(cookies);
		
	}

}
