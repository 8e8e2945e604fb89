/*
 * During app boot, registers the H2 web console servlet under the /$db path when the H2 classes
 * are on the classpath. It also exempts that path from the app's request handling and security. If
 * the servlet container refuses registration at runtime, it logs a warning and leaves the console
 * off.
 */
package org.h2.server.web;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import leap.lang.Classes;
import leap.lang.logging.Log;
import leap.lang.logging.LogFactory;
import leap.web.App;
import leap.web.AppBootable;
import leap.web.security.SecurityConfigurator;

/**
 * if you use spring boot with embedded jetty server , it will throw exception when register servlet at runtime.
 */
public class H2ConsoleInit implements AppBootable {
	private static final Log log = LogFactory.get(H2ConsoleInit.class);

	protected String path = "/$db";

	public void onAppBooting(App app, ServletContext sc) throws Exception {
		// H2 not found
		if(!Classes.isPresent("org.h2.server.web.WebApp")){
			log.info("H2 jar not found, db console disabled");
			return;
		}

		// 为H2ConsoleServlet设置配置
		H2ConsoleServlet.config = app.config();
		ServletRegistration.Dynamic dynamic;
		try {
			dynamic = sc.addServlet("h2-console-servlet", H2ConsoleServlet.class);
		}catch (IllegalStateException e){
			// 内嵌 jetty 报异常
			if (sc.getClass().getName().contains(".jetty.")) {
				log.warn("Can't add h2-console-servlet at embedded jetty server with spring boot");
			}else{
				log.warn("Can't add h2-console-servlet, " + e.getMessage(), e);
			}
			return;
		}
		//阻止路径被转发
		app.ignoredPaths().add(path);
		dynamic.addMapping(path + "/*");
		dynamic.setLoadOnStartup(1);

		// 安全设置
		SecurityConfigurator sec = app.factory().getBean(SecurityConfigurator.class);
		sec.ignore(path);
		// Both the root path and every path below it are ignored so that console pages and their
		// resources bypass security.
		sec.ignore(path + "/**/*");
	}
}
