/*
 * Serves H2's web console inside the app's servlet container. init starts an H2 web server and,
 * when the app config has db.jdbcUrl, stores a connection setting named jmms built from the db
 * properties. Each GET or POST copies the request parameters into a new console web app, lets it
 * choose the file to send, and writes that file with caching turned off. Requests from a
 * non-loopback address get the not-allowed page unless the server allows other hosts.
 */
package org.h2.server.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import leap.core.AppConfig;
import leap.lang.Strings;

import org.h2.util.NetworkConnectionInfo;

/**
 * The H2 console as a servlet (after H2's {@link WebServlet}), with the app's db as the preset
 * connection.
 */
public class H2ConsoleServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Set by {@link H2ConsoleInit} before the servlet is registered.
     */
    public static AppConfig config;

    /**
     * Created in init and stopped in destroy; transient so it is left out when the servlet is
     * serialized.
     */
    private transient WebServer server;

    @Override
    public void init() {
        server = new WebServer();
        server.setAllowChunked(false);
        server.init();

        // With no config or no db.jdbcUrl no preset connection is stored; otherwise driver and
        // user fall back to the H2 driver and an empty name.
        String url = null == config ? null : config.getProperty("db.jdbcUrl");
        if (!Strings.isEmpty(url)) {
            ConnectionInfo info = new ConnectionInfo();
            info.name = "jmms";
            info.driver = config.getProperty("db.driverClassName", "org.h2.Driver");
            info.url = url;
            info.user = config.getProperty("db.username", "");
            server.updateSetting(info);
        }
    }

    @Override
    public void destroy() {
        server.stop();
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("utf-8");
        String file = req.getPathInfo();
        // A request to the servlet's own path has no path info and is sent back with a trailing
        // slash; the next request then has path info "/" and reaches index.do below.
        if (null == file) {
            resp.sendRedirect(req.getRequestURI() + "/");
            return;
        }
        // Drops the leading '/', e.g. "/login.jsp" becomes "login.jsp" and "/" becomes the empty
        // name that maps to index.do.
        file = file.substring(1);
        if (!server.getAllowOthers() && !isLocal(req)) {
            file = "notAllowed.jsp";
        } else if (file.isEmpty()) {
            file = "index.do";
        }

        Properties attributes = new Properties();
        Enumeration<String> en = req.getParameterNames();
        while (en.hasMoreElements()) {
            String name = en.nextElement();
            // Only the first value of a repeated parameter is kept.
            attributes.put(name, req.getParameter(name));
        }

        // The session is looked up by a jsessionid request parameter; without one the app gets a
        // null session.
        String sessionId = attributes.getProperty("jsessionid");
        WebApp app = new WebApp(server);
        app.setSession(null == sessionId ? null : server.getSession(sessionId), attributes);

        // The request URL minus its URI leaves scheme, host and port, to which the context path is
        // added.
        String path = req.getRequestURL().substring(0, req.getRequestURL().length() - req.getRequestURI().length()) + req.getContextPath();
        // The returned name is the file to send, which can differ from the one asked for.
        file = app.processRequest(file, new NetworkConnectionInfo(path, req.getRemoteAddr(), req.getRemotePort()));
        WebSession session = app.getSession();

        byte[] bytes = server.getFile(file);
        if (null == bytes) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Only .jsp files, and only with a session, are filled through the page parser from the
        // session's map; other files are sent as stored.
        if (null != session && file.endsWith(".jsp")) {
            bytes = PageParser.parse(new String(bytes, "UTF-8"), session.map).getBytes("UTF-8");
        }
        resp.setContentType(app.getMimeType());
        resp.setHeader("Cache-Control", "no-cache");
        resp.getOutputStream().write(bytes);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // POST takes the same path as GET.
        doGet(req, resp);
    }

    /**
     * An address that cannot be resolved, or any I/O failure, counts as not local.
     */
    private static boolean isLocal(HttpServletRequest req) {
        try {
            return java.net.InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }
}
