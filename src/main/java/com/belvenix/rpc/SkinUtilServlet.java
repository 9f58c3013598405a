/*
 * Starts Jetty with this servlet and session support, maps each POSTed call onto a SkinUtil method
 * by reflection, and serves session-held CSS on GET. A POST picks the method by its name and by
 * how many of its parameters are not made from the call. It fills the parameters made from the
 * call, takes the rest in order from arguments, and writes the result as JSON unless the method
 * wrote the response itself. Any failure becomes a 500 whose body is the exception message.
 */
package com.belvenix.rpc;

import com.belvenix.datasource.DSRequest;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.SkinUtil;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;

// Serves SkinUtil's public methods to the skin editor's web client:
//   POST /skinUtil {method: "getThemes", arguments: ["BASE"], values: {...}} answers the result as JSON;
//   GET /skinUtil?theme=NAME answers the CSS that updatePreview stored in this session for NAME.
public class SkinUtilServlet extends HttpServlet {
  // Parameters made from the call itself rather than from its arguments.
  protected static final List<Class> CALL_TYPES =
      List.of(DSRequest.class, RPCManager.class, HttpServletRequest.class, HttpServletResponse.class);

  public static void main(String[] args) throws Exception {
    // The port comes from the first argument, or 8080 when there is none; join blocks until the
    // server stops.
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
  }

  public static Server start(int port) throws Exception {
    Server server = new Server(port);
    // SESSIONS is needed because doGet reads the stored CSS from the HTTP session.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(SkinUtilServlet.class, "/skinUtil");
    server.setHandler(context);
    server.start();
    return server;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // false doesn't create a session, so a client without one gets 404.
    HttpSession session = req.getSession(false);
    Map tmpSkinStyles = session == null ? null : (Map) session.getAttribute("isc.skinEditor.tmpSkinStyles");
    Object css = tmpSkinStyles == null ? null : tmpSkinStyles.get(req.getParameter("theme") + "_skinStylesCSS");
    if (css == null) {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    resp.setContentType("text/css;charset=UTF-8");
    resp.getWriter().write((String) css);
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    try {
      JSTranslater jst = JSTranslater.instance();
      Map call = (Map) jst.fromJS(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
      // Missing arguments or values become empty.
      List arguments = call.get("arguments") == null ? new ArrayList() : (List) call.get("arguments");
      Map values = call.get("values") == null ? new HashMap() : (Map) call.get("values");
      RPCManager rpc = new RPCManager(req, resp);

      Method method = findMethod((String) call.get("method"), arguments.size());
      Class[] types = method.getParameterTypes();
      Object[] params = new Object[types.length];
      int next = 0;
      for (int i = 0; i < types.length; i++) {
        // next walks arguments in order. For a method (DSRequest, String, SkinType) with arguments
        // ['Example', 'BASE'], params become a new DSRequest, "Example" and SkinType.BASE. An
        // unknown SkinType name makes valueOf throw, which gives a 500.
        if (types[i] == DSRequest.class) params[i] = new DSRequest(values, req);
        else if (types[i] == RPCManager.class) params[i] = rpc;
        else if (types[i] == HttpServletRequest.class) params[i] = req;
        else if (types[i] == HttpServletResponse.class) params[i] = resp;
        else if (types[i] == SkinUtil.SkinType.class) params[i] = SkinUtil.SkinType.valueOf((String) arguments.get(next++));
        else params[i] = arguments.get(next++);
      }
      Object result;
      try {
        // Static methods are called with no target; the others run on a new SkinUtil for each
        // call.
        result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : new SkinUtil(), params);
      } catch (InvocationTargetException e) {
        // Unwraps the method's own exception, so its message, such as "Invalid theme name:
        // ../Example", is what the client receives.
        throw e.getCause();
      }
      if (rpc.isCustomResponse()) return;
      resp.setContentType("application/json;charset=UTF-8");
      resp.getWriter().write(JSTranslater.strict().toJS(result));
    } catch (Throwable e) {
      // reset drops the headers and anything already buffered, so the error text replaces a partly
      // written result.
      resp.reset();
      resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      resp.setContentType("text/plain;charset=UTF-8");
      resp.getWriter().write(String.valueOf(e.getMessage()));
    }
  }

  // The public SkinUtil method of that name taking as many arguments, leaving out the ones made from the call.
  protected static Method findMethod(String name, int argumentCount) throws Exception {
    // Only the name and the count of non-call parameters are compared, not the types; the first
    // match is returned.
    for (Method m : SkinUtil.class.getDeclaredMethods()) {
      if (!Modifier.isPublic(m.getModifiers()) || !m.getName().equals(name)) continue;
      int count = 0;
      for (Class type : m.getParameterTypes()) {
        if (!CALL_TYPES.contains(type)) count++;
      }
      if (count == argumentCount) return m;
    }
    throw new Exception("No SkinUtil method " + name + " taking " + argumentCount + " arguments");
  }
}
