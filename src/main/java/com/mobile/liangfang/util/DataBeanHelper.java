/*
 * Copies values between bean objects and maps by reflection, deriving property names from public
 * get/set method names. In the three-argument forms, a Properties key is a property name and its
 * value is the map key. The bSameKey=false forms read it the other way round and go through
 * getBeanValue, setBeanValue and callMethod. Failures on the getter side are logged and skipped
 * per property; failures on the setter side propagate.
 */
package com.mobile.liangfang.util;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class DataBeanHelper {
	static public void Bean2Map(Object bean, Map dict, Properties keymap,
			boolean bSameKey) throws Exception {
		// With bSameKey the Properties is passed on in the property-to-map-key direction. Without
		// it, each key is the map key and its value is the property, e.g. "name" → "userName" puts
		// getUserName() under "name".
		if (bSameKey) {
			Bean2Map(bean, dict, keymap);
		} else {
			Enumeration<?> en = keymap.propertyNames();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String newkey = keymap.getProperty(key);
				try {
					// getBeanValue throws when no exact public zero-argument getter exists; the
					// catch skips just that entry, and null results are not stored.
					Object value = getBeanValue(bean, newkey);
					if (value != null) {
						dict.put(key, value);
					}
				} catch (Exception ee) {
					// 没有该属性
					ee.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将bean中的属性名值对赋值给map
	 * 
	 * @param bean
	 * @param dict
	 * @param keymap
	 * @throws Exception
	 */
	static public void Bean2Map(Object bean, Map dict, Properties keymap)
			throws Exception {
		Method[] ms = bean.getClass().getMethods();
		for (int i = 0; i < ms.length; i++) {
			try {
				String mname = ms[i].getName();
				// The key is the text after "get" with its first letter lowercased, e.g.
				// getCMMsg_CONTENT → cMMsg_CONTENT. getMethods includes inherited public methods,
				// so getClass yields "class".
				if (mname.length() >= 4 && mname.substring(0, 3).equals("get")) {
					String key = mname.substring(3, 4).toLowerCase()
							+ mname.substring(4);
					String newkey = key;
					if (keymap != null) {
						// With a keymap, only properties listed in it are copied, under the mapped
						// name.
						newkey = keymap.getProperty(key);
						if (newkey == null) {
							// 如果没有找到KEY,那么忽略它
							continue;
						}
					}
					// The check is on the mapped name, so getClass is dropped only while it still
					// maps to "class".
					if (!"class".equals(newkey)) {
						// Any exception, e.g. a getter that takes arguments, is logged and only that
						// property is skipped.
						Object value = ms[i].invoke(bean, new Object[0]);
						if (value != null) {
							dict.put(newkey, value);
						}
					}
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}
	
	/**
	 * 将bean中的属性名值对赋值给map
	 * 
	 * @param bean
	 * @param dict
	 * @throws Exception
	 */
	static public void Bean2Map(Object bean, Map dict) throws Exception {
		Bean2Map(bean, dict, null);
	}

	/**
	 * 将bean的属性转换成map,属性值转换成String类型.
	 * 
	 * @param bean
	 * @param dict
	 * @param keymap
	 * @throws Exception
	 */
	static public void Bean2StringMap(Object bean, Map<String, String> dict, Properties keymap)
			throws Exception {
		Method[] ms = bean.getClass().getMethods();
		for (int i = 0; i < ms.length; i++) {
			try {
				String mname = ms[i].getName();
				if (mname.length() >= 4 && mname.substring(0, 3).equals("get")) {
					String key = mname.substring(3, 4).toLowerCase()
							+ mname.substring(4);
					String newkey = key;
					if (keymap != null) {
						newkey = keymap.getProperty(key);
						if (newkey == null) {
							// 如果没有找到KEY,那么忽略它
							continue;
						}
					}
					// Unlike Bean2Map, each value is stored as its toString() form, and a null
					// result is stored as a null entry, so the key is still present.
					if (!"class".equals(newkey)) {
						Object value = ms[i].invoke(bean, new Object[0]);
						if (value != null) {
							dict.put(newkey, value instanceof String ? (String)value : value.toString());
						}else{
							dict.put(newkey, null);
						}
					}
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}
	
	/**
	 * 将bean的属性转换成map,属性值转换成String类型.
	 * 
	 * @param bean
	 * @param dict
	 * @throws Exception
	 */
	static public void Bean2StringMap(Object bean, Map<String, String> dict) throws Exception {
		Bean2StringMap(bean, dict, null);
	}
	
	static public void Map2Bean(Map dict, Object bean, Properties keymap,
			boolean bSameKey) throws Exception {
		// Nothing is caught on this path: a missing setter or a failing call stops the copy, and
		// entries already set stay set.
		if (bSameKey) {
			Map2Bean(dict, bean, keymap);
		} else {
			Enumeration<?> en = keymap.propertyNames();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String newkey = keymap.getProperty(key);
				Object value = dict.get(key);
				if (value != null) {
					setBeanValue(bean, value, newkey);
				}
			}
		}
	}
	
	/**
	 * 通过set方法将map中的值赋给bean
	 * 
	 * @param dict
	 * @param bean
	 * @throws Exception
	 */
	static public void Map2Bean(Map dict, Object bean, Properties keymap)
			throws Exception {
		Method[] ms = bean.getClass().getMethods();
		for (int i = 0; i < ms.length; i++) {
			String mname = ms[i].getName();
			if (mname.length() >= 4 && mname.substring(0, 3).equals("set")) {
				String key = mname.substring(3, 4).toLowerCase()
						+ mname.substring(4);
				String newkey = key;
				if (keymap != null) {
					newkey = keymap.getProperty(key);
					if (newkey == null) {
						// 如果没有找到KEY,那么忽略它
						continue;
					}
				}
				// Absent or null map values leave the property untouched.
				Object value = dict.get(newkey);
				Class cc[] = ms[i].getParameterTypes();
				if (value != null) {
					// Conversion order: direct instance, then parse for int/Integer or long/Long (e.g.
					// "42" → 42), then a nested Map filled into a new bean, else passed as is.
					// Exceptions here are not caught.
					if (cc[0].isInstance(value)){
						ms[i].invoke(bean, new Object[] { value });
					}else{
						if (cc[0] == Integer.class || cc[0] == int.class){
							ms[i].invoke(bean, new Object[] { Integer.parseInt(value.toString())});
						}else if (cc[0] == Long.class || cc[0] == long.class) {
							ms[i].invoke(bean, new Object[] { Long.parseLong(value.toString())});
						}else if (value instanceof Map && !cc[0].isAssignableFrom(Map.class)){
							Object obj = cc[0].newInstance();
							Map2Bean((Map)value, obj);
							ms[i].invoke(bean, new Object[] { obj });
						}else{
							ms[i].invoke(bean, new Object[] { value });
						}
					}
				}
			}
		}
	}

	static public void Map2Bean(Map dict, Object bean) throws Exception {
		Map2Bean(dict, bean, null);
	}
	
	/**
	 * Tries an exact match on the value's runtime class first and logs the failure. It then takes
	 * the first public one-parameter method of that name whose parameter type accepts the value,
	 * e.g. setName(Object) for a String.
	 */
	public static Object callMethod(Object bean, Object value, String method)
			throws Exception {
		Method m = null;
		try {
			m = bean.getClass().getMethod(method, value.getClass());
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		if (m == null){
			Method[] ms = bean.getClass().getMethods();
			for (int i = 0; i < ms.length; i++) {
				Method tm = ms[i];
				if (method.equals(tm.getName())){
					Class cc[] = tm.getParameterTypes();
					if (cc.length == 1) {
						// A primitive parameter never accepts here, because isAssignableFrom does
						// not unbox: an Integer value does not match setAge(int).
						if (cc[0].isAssignableFrom(value.getClass())) {
							m = tm;
							break;
						} else {
							continue;
						}
					}
				}
			}
			if (m == null){
				String mMethodNoFond = 
					"没有找到要调用的方法：" + bean.getClass().getName() + "." + method
					+ "(" + value.getClass().getName() + ")";
				throw new NoSuchMethodException(mMethodNoFond);
			}else{
				return m.invoke(bean, new Object[] { value });
			}
		}
		return m.invoke(bean, new Object[] { value });
	}

	public static Object callMethod2(Object bean, Object value, Object value2,
			String method) throws Exception {
		Method m = null;
		try {
			m = bean.getClass().getMethod(method, value.getClass(),
					value2.getClass());
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		// The scan runs even after the exact lookup succeeded, so the first assignable
		// two-parameter overload found replaces it.
		Method[] ms = bean.getClass().getMethods();
		for (int i = 0; i < ms.length; i++) {
			Method tm = ms[i];
			if (method.equals(tm.getName())) {
				Class cc[] = tm.getParameterTypes();
				if (cc.length == 2) {
					if (cc[0].isAssignableFrom(value.getClass())
							&& cc[1].isAssignableFrom(value2.getClass())) {
						m = tm;
						break;
					} else {
						continue;
					}
				}
			}
		}
		if (m == null){
			String mMethodNoFond = 
				"没有找到要调用的方法：" + bean.getClass().getName() + "." + method
				+ "(" + value.getClass().getName() + ")";
				throw new NoSuchMethodException(mMethodNoFond);
		}

			return m.invoke(bean, new Object[] { value, value2 });
		
	}
	
	public static void setBeanValue(Object bean, Object value, String attrName) throws Exception{
		String methodName = null;
		// Only the first character is capitalized, e.g. "userName" → setUserName and "x" → setX;
		// an empty name gives just "set".
		if (attrName.length() > 1){
			methodName = "set" + attrName.substring(0, 1).toUpperCase() + attrName.substring(1);
		}else{
			methodName = "set" + attrName.toUpperCase();
		}
		callMethod(bean, value, methodName);
	}

	public static Object getBeanValue(Object bean, String attrName)throws Exception {
		String methodName = null;
		if (attrName.length() > 1){
			methodName = "get" + attrName.substring(0, 1).toUpperCase() + attrName.substring(1);
		}else{
			methodName = "get" + attrName.toUpperCase();
		}
		Method m = bean.getClass().getMethod(methodName, new Class[0]);
		return m.invoke(bean, new Object[0]);
	}
	
	public static void setBeanValueIndicator(Object bean, int indicator, String attrName)throws Exception,NoSuchMethodException {
		String methodName = null;
		if (attrName.length() > 1){
			methodName = "set" + attrName.substring(0, 1).toUpperCase() + attrName.substring(1) + "_Indicator";
		}else{
			methodName = "set" + attrName.toUpperCase() + "_Indicator";
		}
		// Looks for set + capitalized name + "_Indicator" taking a primitive int, e.g. "amount" →
		// setAmount_Indicator(int).
		Method m = bean.getClass().getMethod(methodName, new Class[]{int.class});
		m.invoke(bean, new Object[]{new Integer(indicator)});
	}
}
