/*
 * Supplies the beans the library expects from an application: a MessageSourceAccessor over the
 * library's message bundle, the "system" Properties, a SystemPropertyUtil fed with them, and an
 * ExcelMapper. The component scan of kr.branezo.web picks up the library's own components, which
 * are wired against these beans.
 */
package kr.branezo.web.example;

import java.util.Properties;

import kr.branezo.web.excel.ExcelMapper;
import kr.branezo.web.model.env.SystemEnv;
import kr.branezo.web.util.SystemPropertyUtil;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The beans an application supplies to the library; the rest comes from the component scan.
 */
@Configuration
@EnableWebMvc
@ComponentScan("kr.branezo.web")
public class ExampleConfig {

	@Bean
	public MessageSourceAccessor messageSourceAccessor() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		// Resolves kr/branezo/web/messages*.properties on the class path, and UTF-8 lets those
		// files hold non-ASCII text such as Korean messages.
		messageSource.setBasename("kr.branezo.web.messages");
		messageSource.setDefaultEncoding("UTF-8");
		return new MessageSourceAccessor(messageSource);
	}

	@Bean(name = "system")
	public Properties system() {
		Properties system = new Properties();
		system.setProperty("auth.key", "example-auth-key");
		// Sets the paging limit to 10 for this application; TestSupport sets the same key to 3.
		system.setProperty(SystemEnv.KEY_UI_PAGING_LIMIT, "10");
		return system;
	}

	/**
	 * setProp needs the util's own Profile and SystemEnv, so they are injected before it runs.
	 */
	@Bean
	public SystemPropertyUtil systemPropertyUtil(AutowireCapableBeanFactory factory, @Qualifier("system") Properties system) {
		SystemPropertyUtil util = new SystemPropertyUtil();
		factory.autowireBean(util);
		util.setProp(system);
		return util;
	}

	@Bean
	public ExcelMapper excelMapper() {
		return new ExcelMapper();
	}
}
