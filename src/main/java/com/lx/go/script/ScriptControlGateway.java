package com.lx.go.script;

/**
 * Lifecycle commands for a script engine, including adopting an existing process by pid.
 */
public interface ScriptControlGateway {

    void start();

    void start(String args);

    void pause();

    void resume();

    void stop();

    void attach(String pid);

    void setPid(String pid);
}
