package com.garlania.data.experiment.gfa;

public class AGFARun<T> {
}
