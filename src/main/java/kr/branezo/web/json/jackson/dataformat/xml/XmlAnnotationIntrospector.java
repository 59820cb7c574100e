package kr.branezo.web.json.jackson.dataformat.xml;

import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlAnnotationIntrospector;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * <pre>
 * {@code XmlAnnotationIntrospector}
 *     XML 루트 이름 체계 정의 XMLPropertyNamingStrategy 지원.
 * </pre>
 *
 *
 */
public class XmlAnnotationIntrospector extends JacksonXmlAnnotationIntrospector {

	/**
	 * Serialization ID 
	 */
	private static final long serialVersionUID = -5232184966388339847L;

	/**
	 * XML Naming strategy
	 */
	private PropertyNamingStrategy.PropertyNamingStrategyBase namingStrategy;
	
	/**
	 * <pre>
	 * {@code getNamingStrategy}
	 *  namingStrategy getter 
	 * </pre>
	 * @return PropertyNamingStrategyBase namingStrategy
	 */
	public PropertyNamingStrategy.PropertyNamingStrategyBase getNamingStrategy() {
		return namingStrategy;
	}

	/**
	 * <pre>
	 * {@code setNamingStrategy}
	 *  namingStrategy setter
	 * </pre>
	 * @param namingStrategy
	 */
	public void setNamingStrategy(PropertyNamingStrategy.PropertyNamingStrategyBase namingStrategy) {
		this.namingStrategy = namingStrategy;
	}

	/* (non-Javadoc)
	 * @see com.fasterxml.jackson.dataformat.xml.JacksonXmlAnnotationIntrospector#findRootName(com.fasterxml.jackson.databind.introspect.AnnotatedClass)
	 */
	@Override
    public PropertyName findRootName(AnnotatedClass ac) {
		// An explicit @JacksonXmlRootElement always takes priority over the naming strategy.
		JacksonXmlRootElement root = ac.getAnnotation(JacksonXmlRootElement.class);
		
        if(root != null) {
        	return super.findRootName(ac);
        } else {
        	if(namingStrategy != null) {
        		// Without the annotation, the class simple name goes through the strategy. For
        		// example, UserInfo becomes USER_INFO with UpperCaseUnderscoreStrategy. The empty
        		// namespace argument means no namespace is set.
        		return new PropertyName(namingStrategy.translate(ac.getRawType().getSimpleName()), "");
        	} else {
        		// With no strategy set, the default root name lookup applies.
        		return super.findRootName(ac);
        	}
        }
    }

	
	
}
