/*
 * Evaluates a JEXL expression string through one static engine shared by every call, binding no
 * variables, and returns the raw result object.
 */
package com.renmefen.osrt.web.checkcycle.utils;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.internal.Engine;

public class CodeConversion {
    /**
     * Created once when the class loads and reused by all calls, while each call still parses its
     * own expression.
     */
    private static JexlEngine jexlEngine = new Engine();
	/**
	  * 执行JEXL表达式
	  * @param jexlExpression JEXL表达式
	  * @return 表达式的计算结果
	  */
	public static Object executeExpression(String jexlExpression) {
		//解析JEXL表达式
		JexlExpression expression = jexlEngine.createExpression(jexlExpression);
		JexlContext context = new MapContext();
		//在空上下文中执行解析后的表达式
		return expression.evaluate(context);
	}
}
