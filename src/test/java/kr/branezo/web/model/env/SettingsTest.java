/*
 * Checks how Profile and SystemEnv take their values from a freshly built Spring context. It also
 * checks how the static PropertyUtil and SystemPropertyUtil read from the Properties they are
 * handed. The context helper fixes siteId through a highest-priority property source and exposes
 * the given Properties as the "system" bean. Each test therefore varies only the active profiles
 * and that Properties object.
 */
package kr.branezo.web.model.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Properties;

import kr.branezo.web.TestSupport;
import kr.branezo.web.constants.ProfileConst;
import kr.branezo.web.exception.BizException;
import kr.branezo.web.util.PropertyUtil;
import kr.branezo.web.util.SystemPropertyUtil;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class SettingsTest {

	/**
	 * Builds and refreshes a new context on every call. The site id source is added first, so it
	 * outranks every other property source, and the Properties bean is registered under the name
	 * "system".
	 */
	private static AnnotationConfigApplicationContext context(Properties system, String... profiles) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.getEnvironment().setActiveProfiles(profiles);
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
				Collections.<String, Object>singletonMap(SystemEnv.KEY_SITE_ID, "site1")));
		context.register(Profile.class, SystemEnv.class, SystemPropertyUtil.class);
		context.registerBean("system", Properties.class, () -> system);
		context.refresh();
		return context;
	}

	@Test
	void profileIsTheFirstActiveOneOrLocal() {
		// The first active profile decides: with dev and local both active the result is dev. No
		// profile at all, or an unrecognized one, falls back to local.
		assertEquals(ProfileConst.dev, context(new Properties(), "dev", "local").getBean(Profile.class).getProfile());
		assertTrue(context(new Properties(), "prod").getBean(Profile.class).isProd());
		assertTrue(context(new Properties()).getBean(Profile.class).isLocal());
		assertTrue(context(new Properties(), "unknown").getBean(Profile.class).isLocal());
	}

	@Test
	void systemEnvAndSystemPropertyUtil() {
		// With empty Properties the paging limit keeps its default of 20; the TestSupport
		// properties below set it to 3.
		assertEquals(20, context(new Properties()).getBean(SystemEnv.class).getUiPagingLimit());

		Properties system = TestSupport.system();
		AnnotationConfigApplicationContext context = context(system, "qa");
		SystemEnv env = context.getBean(SystemEnv.class);
		assertEquals("site1", env.getSiteId());
		// instanceId has a value in neither source, so it stays null rather than becoming an empty
		// string.
		assertEquals(null, env.getInstanceId());
		assertEquals(3, env.getUiPagingLimit());

		// The static getters read the Properties passed here, so every static lookup below must
		// come after this instance call.
		context.getBean(SystemPropertyUtil.class).setProp(system);
		assertEquals("qa", SystemPropertyUtil.getProperty(SystemPropertyUtil.KEY_PROFILE));
		assertEquals("site1", SystemPropertyUtil.getProperty("siteId"));
		// A default is used only when the key is missing; the forms without a default throw
		// BizException instead of returning null.
		assertEquals("x", SystemPropertyUtil.getProperty("instanceId", "x"));
		assertEquals(3, SystemPropertyUtil.getPropertyInt("ui.paging.limit"));
		assertEquals(9, SystemPropertyUtil.getPropertyInt("missing", 9));
		assertEquals("Oracle", SystemPropertyUtil.getDBType("main"));
		assertThrows(BizException.class, () -> SystemPropertyUtil.getProperty("missing"));
		assertThrows(BizException.class, () -> SystemPropertyUtil.getPropertyInt("missing"));
	}

	@Test
	void propertyUtilReadsItsProperties() {
		Properties props = new Properties();
		props.setProperty("count", "12");
		// PropertyUtil is also filled through an instance and read statically. "12" parses to 12,
		// and a missing key throws.
		new PropertyUtil().setProp(props);
		assertEquals("12", PropertyUtil.getProperty("count"));
		assertEquals(12, PropertyUtil.getPropertyInt("count"));
		assertThrows(BizException.class, () -> PropertyUtil.getProperty("missing"));
	}
}
