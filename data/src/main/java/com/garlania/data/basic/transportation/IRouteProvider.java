package com.garlania.data.basic.transportation;

public interface IRouteProvider {
}
