/*
 * Boots an embedded Tomcat with one root context, builds a Spring web context from ExampleConfig,
 * hands it to a DispatcherServlet mapped to "/", and puts XssFormFilter on every URL so each
 * request passes the filter before any controller. All of this must be added before start, and
 * main then blocks until the server stops.
 */
package kr.branezo.web.example;

import java.io.File;

import kr.branezo.web.filter.XssFormFilter;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Example host: an embedded Tomcat 9 with one DispatcherServlet over ExampleConfig and the
 * XssFormFilter in front of it. Port 8080, or the "port" system property.
 */
public class ExampleApplication {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setPort(Integer.getInteger("port", 8080));
		// getConnector creates the default HTTP connector on the port set above; Tomcat 9 starts
		// with no connector unless it is asked for.
		tomcat.getConnector();

		Context context = tomcat.addContext("", new File(".").getAbsolutePath());
		// Under mvn exec:java the classes come from Maven's class loader, not the system one.
		context.setParentClassLoader(ExampleApplication.class.getClassLoader());

		AnnotationConfigWebApplicationContext app = new AnnotationConfigWebApplicationContext();
		app.register(ExampleConfig.class);
		// Load on startup 1 makes Tomcat initialize the servlet at start, which refreshes the
		// Spring context then rather than on the first request.
		Tomcat.addServlet(context, "dispatcher", new DispatcherServlet(app)).setLoadOnStartup(1);
		context.addServletMappingDecoded("/", "dispatcher");

		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("xssFormFilter");
		filterDef.setFilter(new XssFormFilter());
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("xssFormFilter");
		filterMap.addURLPattern("/*");
		context.addFilterMap(filterMap);

		tomcat.start();
		tomcat.getServer().await();
	}
}
