package com.garlania.service.meta;

import com.garlania.data.scenario.Scenario;

import java.util.Locale;

/**
 * Query context handed to combo option suppliers in ColumnData, together with the scenario being
 * edited.
 */
public interface IContext {
    
    public Scenario getScenario();
    
    // строка поиска
    public String getSearchText();

    // макс кол-во записей
    public int getTake();
    
    // смещение выборки
    public int getSkip();
    
    // локаль для локализованных сообщений
    public Locale getLocale();
}
