/*
 * Carries the data of a graph chart to the client. The base chart data is parameterised by Graph,
 * and each Graph holds its Points plus display flags and statistic metadata. FieldDefaults makes
 * every field public, and the nested classes are Serializable and get Lombok accessors, equality
 * and toString, so graphs and points compare by value.
 */
package com.garlania.service.api.charts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Data of a graph chart: its graphs, each a list of points.
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PUBLIC)
@NoArgsConstructor
public class ApiGraphChartData extends ApiChartData<ApiGraphChartData.Graph> {

    /**
     * Whether the x axis is shown
     */
    boolean showX = true;

    /**
     * Id and type are passed on to the base class. showX keeps its default true, because field
     * initialisers run after the super call.
     */
    public ApiGraphChartData(long id, ApiChartType type) {
        super(id, type);
    }

    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PUBLIC)
    public static class Graph implements Serializable {
        long id;
        String color;
        ApiGraphType type;
        String name;
        /**
         * Starts empty only for the no-argument constructor; both other constructors assign their
         * argument, so passing null leaves it null.
         */
        List<Point> pointList = new ArrayList<>();
        boolean steppedLine;
        boolean hidden;
        /**
         * The statistic the graph shows, as a message code
         */
        String statName;
        /**
         * Per point, the values of the group-by keys
         */
        List<String[]> groupByMeta;

        /**
         * Builds a graph without statName and groupByMeta, which stay null. pointList takes the
         * given list object itself, not a copy.
         */
        public Graph(long id, String color, ApiGraphType type, String name, List<Point> pointList,
                     boolean steppedLine, boolean hidden) {
            this.id = id;
            this.color = color;
            this.type = type;
            this.name = name;
            this.pointList = pointList;
            this.steppedLine = steppedLine;
            this.hidden = hidden;
        }
    }

    /**
     * Plain value data: two points with equal x and y are equal.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    @FieldDefaults(level = AccessLevel.PUBLIC)
    public static class Point implements Serializable {
        double x;
        double y;
    }
}
