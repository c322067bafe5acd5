/*
 * Guards the test data endpoints by requiring a signed-in session user, falling back to
 * remember-me auto-login. If neither finds a user, the filter answers 401 with the text
 * "redirect:login" and stops the chain, so the endpoint never runs.
 */
package cn.dortarex.api.test;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;

public class ApiTestFilter extends OncePerRequestFilter implements Ordered {

    /**
     * A low order value places this filter ahead of filters with higher order values.
     */
    public static final int DEFAULT_ORDER = -9800;
    private int order = DEFAULT_ORDER;
    public static String DEFAULT_API_TEST_SIGNIN_USER_KEY = "DEFAULT_API_TEST_SIGNIN_USER_KEY";

    private final RememberMeService rememberMeService;

    public ApiTestFilter(RememberMeService rememberMeService) {
        this.rememberMeService = rememberMeService;
    }

    @Override
    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        String defaultSigninUserKey =  DEFAULT_API_TEST_SIGNIN_USER_KEY;
        // getSession() creates a session when none exists, so even a rejected request gets one.
        ApiTestUser signinApiTestUser = (ApiTestUser) request.getSession().getAttribute(defaultSigninUserKey);
        if (signinApiTestUser == null) {
            signinApiTestUser = rememberMeService.autoLogin(request, response);
            if (signinApiTestUser != null) {
                // Caching the auto-logged-in user means later requests skip the remember-me check.
                request.getSession().setAttribute(defaultSigninUserKey, signinApiTestUser);
                filterChain.doFilter(request, response);
            } else {
                response.setStatus(HttpStatus.UNAUTHORIZED.value());
                PrintWriter writer = response.getWriter();
                // This plain-text body is what the console's client sees in place of data, and no
                // redirect header is sent.
                writer.print("redirect:login");
                writer.flush();
                writer.close();
            }
        } else {
            filterChain.doFilter(request, response);
        }
    }
}
