/*
 * Builds a JSON-shaped text entry describing each Spring MVC handler method, for use as API test
 * data. gen(Class) accepts only @Controller or @RestController classes and concatenates the
 * entries that gen(Method) builds for each of their declared methods. gen(Method) joins the class
 * and method mapping paths, resolves ${key:default} placeholders, lists {name} URI variables, and
 * turns the method's parameters into a params object. isJavaNativeClass separates JDK and
 * primitive types, which stay single fields, from other types, which are expanded into their bean
 * properties.
 */
package cn.dortarex.api.test;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.ValueConstants;

public class GenApiJson {
    /**
     * Returns an empty string for a class without either controller annotation or without mapped
     * methods; every entry is followed by ",\n", so a comma also trails the last one.
     */
    public static String gen(Class<?> clazz) throws IntrospectionException {

        String apiJson = "";

        if (clazz.isAnnotationPresent(Controller.class) || clazz.isAnnotationPresent(RestController.class)) {
            // Only methods declared on the class itself are seen, not inherited ones, and
            // reflection gives no guaranteed order.
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                String gen = gen(method);
                if (gen != null) {
                    apiJson += gen + ",\n";
                }
            }
        }
        return apiJson;
    }

    public static String gen(Method method) throws IntrospectionException {
        // getAnnotation sees only a directly present @RequestMapping, so a method carrying only a
        // composed annotation such as @GetMapping yields null here.
        RequestMapping methodAnnotation = method.getAnnotation(RequestMapping.class);
        if (methodAnnotation != null) {
            String url = "";
            //资源名称
            String resource = "";
            String name = methodAnnotation.name();

            Class<?> declaringClass = method.getDeclaringClass();
            RequestMapping classRequestMapping = declaringClass.getAnnotation(RequestMapping.class);
            if (classRequestMapping != null) {
                String[] value = classRequestMapping.value();
                // Only the first path of each mapping is used, e.g. class "/user" plus method
                // "/{id}" gives "/user/{id}".
                url = value.length > 0 ? value[0] : "";
                resource = classRequestMapping.name();
            }
            String[] value = methodAnnotation.value();
            url += value.length > 0 ? value[0] : "";
            String httpMethod = "";

            RequestMethod[] requestMethods = methodAnnotation.method();
            // Joins the allowed verbs with commas, e.g. "GET,POST"; it stays empty when the
            // mapping names none.
            for (int i = 0; i < requestMethods.length; i++) {
                httpMethod += requestMethods[i];
                if (i < (requestMethods.length - 1))
                    httpMethod += ",";
            }


            //替换可能存在的占位符
            final String PLACEHOLDER_REGEX = "\\$\\{.*:?(.*?)\\}";
            Pattern placeholderPattern = Pattern.compile(PLACEHOLDER_REGEX);
            Matcher placeholderMatcher = placeholderPattern.matcher(url);
            // For "${api.prefix:/v1}/users" the match is "${api.prefix:/v1}", the second pattern
            // keeps the text after the colon, and url becomes "/v1/users"; a placeholder with no
            // colon is left unchanged.
            while (placeholderMatcher.find()) {
                final String group = placeholderMatcher.group();
                final String param = group.replaceAll("\\$\\{.*:(.*?)\\}", "$1");
                url = url.replace(group, param);
            }

            //过滤uri变量
            final String regex = "\\{(.*?)\\}";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(url);
            List<String> uriVariables = new ArrayList<>();
            // Captures the name inside each pair of braces, so "/user/{id}" adds "id".
            while (matcher.find()) {
                final String group = matcher.group();
                final String param = group.replaceAll(regex, "$1");
                uriVariables.add(param);
            }
            String uriVariablesStr = "";
            int m = 0;
            // Each variable becomes a tab-indented "id": "" line, with commas between lines; an
            // empty list leaves the string empty, which later omits the uriVariables block.
            for (String key : uriVariables) {
                uriVariablesStr += "\t\t" + "\"" + key + "\": \"\"";
                if (m < uriVariables.size() - 1) {
                    uriVariablesStr += ",\n";
                } else {
                    uriVariablesStr += "\n";
                }
                m++;
            }
            DefaultParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();
            String[] paramNames = parameterNameDiscoverer.getParameterNames(method);
            // The LinkedHashMap keeps declaration order, and every name starts with an empty
            // value.
            Map<String, String> params = new LinkedHashMap<String, String>(paramNames.length);
            for (String paramName : paramNames) {
                params.put(paramName, "");
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            //过滤非请求参数
            Set<String> keySet = params.keySet();
            // Taken before any removal, this snapshot keeps keys[j] the name of parameter j while
            // entries are removed below.
            String[] keys = keySet.toArray(new String[keySet.size()]);
            for (int j = parameterTypes.length - 1; j >=0; j--) {
                MethodParameter methodParameter = new MethodParameter(method, j);
                Class<?> parameterType = methodParameter.getParameterType();

                final String key = keys[j];
                // Servlet request/response and Map parameters are not request fields, so they are
                // dropped.
                if (ServletRequest.class.isAssignableFrom(parameterType)
                        || ServletResponse.class.isAssignableFrom(parameterType)
                        || Map.class.isAssignableFrom(parameterType)) {
                    params.remove(key);
                } else if (isJavaNativeClass(parameterType) || parameterType.isEnum()) {
                    // Simple types bound to a path variable are removed, since they are listed
                    // under uriVariables instead.
                    PathVariable pathVariable = methodParameter.getParameterAnnotation(PathVariable.class);
                    if (pathVariable != null) {
                        params.remove(key);
                    } else {
                        RequestParam requestParam = methodParameter.getParameterAnnotation(RequestParam.class);
                        if (requestParam != null) {
                            // DEFAULT_NONE marks that no default was declared and becomes "";
                            // unannotated simple parameters keep "".
                            params.put(key, ValueConstants.DEFAULT_NONE.equals(requestParam.defaultValue()) ? "" : requestParam.defaultValue());
                        }
                    }
                } else {
                    params.remove(key);
                    // Any other type is replaced by its bean properties, stopping at Object so
                    // "class" is excluded; new keys go to the end of the map, so a later
                    // parameter's properties precede an earlier one's.
                    BeanInfo beanInfo = Introspector.getBeanInfo(parameterType, Object.class);
                    for (PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                        String propertyName = propertyDescriptor.getName();
                        // getValue reads a named attribute of the descriptor, not the property's
                        // value, so this is usually null and the field becomes "".
                        Object paramVal = propertyDescriptor.getValue(propertyName);
                        params.put(propertyName, paramVal == null ? "" : String.valueOf(paramVal));
                    }
                }
            }
            String paramsStr = "";
            int j = 0;
            for (String key : params.keySet()) {
                paramsStr += "\t\t" + "\"" + key + "\": \"" + params.get(key) + "\"";
                if (j < params.keySet().size() - 1) {
                    paramsStr += ",\n";
                } else {
                    paramsStr += "\n";
                }
                j++;
            }
            // results is always an empty object with a trailing comma, and desc below is always
            // empty.
            String results = "{\n" +
                    "\t" + "}" + ",";
            String str = "{\n" + "\t\"method\": \"" + httpMethod + "\",\n" +
                    "\t\"name\": \"" + name + "\",\n" +
                    "\t\"desc\": \"" + "" + "\",\n" +
                    "\t\"params\": " + "{\n" +
                    paramsStr
                    + "\t},\n" +
                    "\t\"resource\": \"" + resource + "\",\n" +
                    "\t\"results\": " + results + "\n";

            // The uriVariables block is inserted before url only when the path had variables; url
            // is written last, with no comma after it.
            if (StringUtils.hasText(uriVariablesStr)) {
                str +=
                        "\t\"uriVariables\": " + "{\n" +
                                uriVariablesStr +
                                "\t},\n";
            }
            str += "\t\"url\": \"" + url + "\"\n" + "}";
            return str;
        }
        // gen(Class) skips this null.
        return null;
    }

    public static boolean isJavaNativeClass(Class<?> clz) {
        // Classes from the bootstrap loader, such as String or Integer, and primitives have a null
        // class loader; a null argument returns false.
        return clz != null && clz.getClassLoader() == null;
    }

}
