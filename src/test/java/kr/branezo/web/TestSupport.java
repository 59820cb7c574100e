/*
 * Builds for tests the wiring an application supplies to the library. initSystemProperties starts
 * a small context with Profile, SystemEnv and SystemPropertyUtil, registers system() as the
 * "system" bean and calls setProp, all only once. Every later call returns at once, so each test
 * can call it in its setup. messageSourceAccessor builds a new accessor on each call.
 */
package kr.branezo.web;

import java.util.Properties;

import kr.branezo.web.model.env.Profile;
import kr.branezo.web.model.env.SystemEnv;
import kr.branezo.web.util.SystemPropertyUtil;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * What an application wires for the library, shared by the tests: the "system" properties given
 * to SystemPropertyUtil, and a MessageSourceAccessor over the library's bundle (after a test bundle
 * that adds Korean messages and an application code).
 */
public final class TestSupport {

	public static final String AUTH_KEY = "test-auth-key";

	/**
	 * Non-null once setProp has run; it serves as the run-once marker.
	 */
	private static SystemPropertyUtil systemPropertyUtil;

	private TestSupport() {
	}

	public static Properties system() {
		Properties system = new Properties();
		system.setProperty("auth.key", AUTH_KEY);
		// Tests see a paging limit of 3, where the example application uses 10.
		system.setProperty("ui.paging.limit", "3");
		system.setProperty("jdbc.main.database", "Oracle");
		return system;
	}

	/**
	 * Runs SystemPropertyUtil.setProp once, as the application context does, with Profile and
	 * SystemEnv injected.
	 */
	public static synchronized void initSystemProperties() {
		// Together with synchronized, this check lets parallel test threads run setProp at most
		// once.
		if (systemPropertyUtil == null) {
			AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
			context.register(Profile.class, SystemEnv.class, SystemPropertyUtil.class);
			context.registerBean("system", Properties.class, TestSupport::system);
			// refresh creates and injects the beans; getBean before it would throw
			// IllegalStateException.
			context.refresh();
			systemPropertyUtil = context.getBean(SystemPropertyUtil.class);
			// Runs after refresh, so Profile and SystemEnv are already injected into the util.
			systemPropertyUtil.setProp(context.getBean("system", Properties.class));
		}
	}

	public static MessageSourceAccessor messageSourceAccessor() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// test-messages is searched first, so its message for a code wins over the library
		// bundle's.
		messageSource.setBasenames("test-messages", "kr.branezo.web.messages");
		messageSource.setDefaultEncoding("UTF-8");
		// Without the system-locale fallback, a locale with no file of its own falls back to the
		// base file, so results do not depend on the machine's locale.
		messageSource.setFallbackToSystemLocale(false);
		return new MessageSourceAccessor(messageSource);
	}
}
