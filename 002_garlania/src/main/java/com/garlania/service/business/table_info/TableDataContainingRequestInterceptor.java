/*
 * Around advice for methods annotated with TableDataContainingRequest. It reads each call's
 * parameters by name and declared type and picks out rcId, id, skip, take, group mode, table type
 * and an Api-prefixed request. It may run a static validation method, then replaces the
 * tableRequestData argument with a TableRequestData built from those values before proceeding.
 * Validation methods are found by reflection and cached in one shared map.
 */
package com.garlania.service.business.table_info;

import com.garlania.data.util.Pair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.api.table.ApiTablePropertiesRequest;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class TableDataContainingRequestInterceptor implements Ordered {

    private int order;

    /**
     * Spring injects 20 here, and getOrder reports it so this aspect is ranked against other
     * ordered advice.
     */
    @Value("20")
    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }


    /**
     * Compares classes by identity, so boxed and primitive types differ and callers list both,
     * such as Integer.class and int.class.
     */
    private boolean typeIn(Class<?> type, Class<?> ... types) {
        return Arrays.stream(types).anyMatch(t -> t == type);
    }

    /**
     * If no declared method has the requested name, the mapping function returns null,
     * ConcurrentHashMap stores nothing and the search repeats on the next call.
     */
    private final Map<Pair<Class<?>, String>, Method> validateMethods = new ConcurrentHashMap<>();

    @Around("@annotation(tableDataContainingRequest)")
    public Object proceed(ProceedingJoinPoint pjp, TableDataContainingRequest tableDataContainingRequest) throws Throwable {

        var parameterNames = ((MethodSignature) pjp.getSignature()).getParameterNames();
        var types = ((MethodSignature) pjp.getSignature()).getParameterTypes();
        var pjpArgs = pjp.getArgs();

        Long rcId = null;
        String id = null;
        Object request = null;
        String tableType = tableDataContainingRequest.tableType();
        boolean groupModeEnabled = false;
        int skip = 0;
        // Used when no matching skip or take argument exists or it is null: start at row 0 and
        // return at most 1000.
        int take = 1000;

        int tableRequestDataArgIndex = -1;

        HashMap<String, Object> argNameToValue = new HashMap<>();

        for (int i = 0; i < parameterNames.length; i++) {
            argNameToValue.put(parameterNames[i], pjpArgs[i]);

            if (parameterNames[i].equalsIgnoreCase("tableRequestData")) {
                tableRequestDataArgIndex = i;
            } else if (null != pjpArgs[i]) {
                if (parameterNames[i].equalsIgnoreCase("rcId") && typeIn(types[i], Long.class)) {
                    rcId = (Long) pjpArgs[i];
                } else if (parameterNames[i].matches(".*[gG]roupModeEnabled") && typeIn(types[i], Boolean.class, boolean.class)) {
                    groupModeEnabled = (boolean) pjpArgs[i];
                } else if (parameterNames[i].equalsIgnoreCase("skip") && typeIn(types[i], Integer.class, int.class)) {
                    skip = (int) pjpArgs[i];
                } else if (parameterNames[i].equalsIgnoreCase("take") && typeIn(types[i], Integer.class, int.class)) {
                    take = (int) pjpArgs[i];
                } else if (parameterNames[i].equalsIgnoreCase("tableType") && typeIn(types[i], String.class) && StringUtils.isEmpty(tableType)) {
                    tableType = (String) pjpArgs[i];
                } else if (parameterNames[i].equalsIgnoreCase("id") && typeIn(types[i], String.class)) {
                    id = (String) pjpArgs[i];
                } else if (types[i].getSimpleName().startsWith("Api")) {
                    request = pjpArgs[i];
                }
            }
        }

        // optional static validation method, invoked with the values of the named arguments
        if (!Objects.equals(tableDataContainingRequest.validateClass(), Void.class)) {
            Method method = validateMethods.computeIfAbsent(
                    Pair.of(tableDataContainingRequest.validateClass(), tableDataContainingRequest.validateMethodName()),
                    p -> Stream.of(tableDataContainingRequest.validateClass().getDeclaredMethods())
                            .filter(m -> m.getName().equals(tableDataContainingRequest.validateMethodName()))
                            .findFirst().orElse(null)
            );
            // Values follow the order of validateArgNames, and a name with no matching parameter
            // yields null.
            var argumentValues = Arrays.stream(tableDataContainingRequest.validateArgNames()).map(argNameToValue::get).toArray(Object[]::new);
            var validationMethodResult = ReflectionUtil.invokeMethod(
                    method,
                    null,
                    argumentValues
            );
            // Only a Boolean result is acted on, so null or any other type lets the call go on. A
            // false result throws, for example naming [rcId] with values [null].
            if (null != validationMethodResult && typeIn(validationMethodResult.getClass(), Boolean.class, boolean.class)) {
                boolean isValid = (boolean) validationMethodResult;
                if (!isValid) {
                    throw new RuntimeException("TableDataContainingRequest validation failed for arguments: [" +
                            String.join(", ", tableDataContainingRequest.validateArgNames()) + "] with values [" +
                            Arrays.stream(argumentValues).map(String::valueOf).collect(Collectors.joining(", ")) + "]");
                }
            }
        }

        // Without a tableRequestData parameter the arguments pass through unchanged, though
        // validation has still run.
        if (-1 != tableRequestDataArgIndex) {
            // The group mode flag is also copied onto the request itself when it is an
            // ApiTablePropertiesRequest.
            if (groupModeEnabled && request instanceof ApiTablePropertiesRequest tablePropertiesRequest) {
                tablePropertiesRequest.setGroupModeEnabled(true);
            }

            // collapseExpandEnabled is always true here and scenarioId is left null.
            pjpArgs[tableRequestDataArgIndex] = TableRequestData.builder()
                    .rcId(rcId)
                    .id(id)
                    .data(request)
                    .groupModeEnabled(groupModeEnabled)
                    .collapseExpandEnabled(true)
                    .skip(skip)
                    .take(take)
                    .tableType(tableType)
                    .build();
        }

        return pjp.proceed(pjpArgs);
    }

}
