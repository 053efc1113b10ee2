/*
 * Spring MVC argument resolver that claims any handler parameter of type TableRequestData or a
 * subtype and supplies null for it, while the table interceptor replaces an argument named
 * tableRequestData with a built object.
 */
package com.garlania.service.business.table_info;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

@Component
public class TableRequestDataArgumentResolver implements HandlerMethodArgumentResolver {
    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return TableRequestData.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        // Because this resolver claims the parameter, Spring binds nothing from the web request
        // into it.
        return null;
    }

}
