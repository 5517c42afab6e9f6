/*
 * Named action with string arguments, an ordinal number and a settable phase; addArg adds one
 * argument, while setArgs takes a whole map.
 */
package com.zallador.fixinstall.framework;

import java.util.Map;

public interface IInstruction {

    public String getActionName();

    public Map<String, String> getArgs();

    public void setArgs(Map<String, String> args);

    public void addArg(String key, String value);

    public int getOrdinalNo();

    public String getPhase();

    public void setPhase(String phase);

}
