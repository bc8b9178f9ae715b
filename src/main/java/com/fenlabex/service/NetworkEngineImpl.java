package com.fenlabex.service;

/**
 * The older name of the engine. Its callers reach the one NetworkEngine through it; the older
 * call forms they use stand in NetworkEngine as overloads.
 */
public class NetworkEngineImpl {
    public static NetworkEngine getSingleton() {
        return NetworkEngine.getSingleton();
    }
}
