/*
 * Copies same-named properties between beans through Commons BeanUtils and turns its checked
 * reflection errors into ParameterException.
 */
package kr.branezo.web.beans;

import java.lang.reflect.InvocationTargetException;

import kr.branezo.web.exception.ParameterException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.BeanUtilsBean;

public class BeanUtil {
	
	static {
		// Runs once at class load and registers converters on the shared BeanUtilsBean instance,
		// so every user of that instance sees them.
		ConvertUtilsBeanHelper helper = new ConvertUtilsBeanHelper(BeanUtilsBean.getInstance().getConvertUtils());
		helper.registerAll();
	}
	
	public static void copyProperties(Object dest, Object orig) {
		try {
			BeanUtils.copyProperties(dest, orig);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new ParameterException(e);
		}
	}
}
