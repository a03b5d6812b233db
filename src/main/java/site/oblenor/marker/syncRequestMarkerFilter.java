/*
 * Keeps the request marker in step with live requests: each request gets a fresh random UUID mark
 * before the rest of the chain runs, and that mark is removed afterwards whether the chain returns
 * or throws.
 */
package site.oblenor.marker;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class syncRequestMarkerFilter implements Filter {

    private SyncRequestMarker syncRequestMarker;

    public void setSyncRequestMarker(SyncRequestMarker syncRequestMarker) {
        this.syncRequestMarker = syncRequestMarker;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // A random UUID for each request keeps the marks distinct, so removing one request's mark
        // never removes another's.
        String mark = UUID.randomUUID().toString();
        syncRequestMarker.addMark(mark);
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // Removing the mark in finally means a failing request cannot leave a mark behind and
            // hold the shutdown wait open.
            syncRequestMarker.removeMark(mark);
        }
    }

    @Override
    public void destroy() {
    }

}
