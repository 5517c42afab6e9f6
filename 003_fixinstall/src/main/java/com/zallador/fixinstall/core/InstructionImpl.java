package com.zallador.fixinstall.core;

import com.zallador.fixinstall.framework.IInstruction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InstructionImpl implements IInstruction {

  /** 
   * Keep action name 
   */
  String actionName;
  /** 
   * Arguments 
   */
  Map<String, String> args;
  /** 
   * Keep arguments as objects for toString, equals() functionality. 
   */
  Collection<InstructionArgument> argObjects;
  
  /** 
   * Keep install phase
   */
  String phase;
  
  /**
   * -1 means no ordinal has been assigned.
   */
  int ordinalNo = -1;
  
  /**
   * Constructor
   * @param actionName - the action name this instruction represents
   * @param args - the args passed to this instruction
   */
  public InstructionImpl(String actionName, Map<String, String> args) {
    this.actionName = actionName;
    setArgs(args); 
  }

  /**
   * Constructor
   * @param actionName - the action name this instruction represents
   */
  public InstructionImpl(String actionName) {
    this.actionName = actionName;
    args = new HashMap<String, String>();
    argObjects = new ArrayList<InstructionArgument>();
  }
  
  public InstructionImpl(String actionName, String phase) {
    this.actionName = actionName;
    args = new HashMap<String, String>();
    argObjects = new ArrayList<InstructionArgument>();
    this.phase = phase;
  }

  /**
   * Return action name
   */
  public String getActionName() {
    return actionName;
  }

  /**
   * Get the arguments
   */
  public Map<String, String> getArgs() {
    return args;
  }

  /**
   * Set instruction arguments
   */
  public void setArgs(Map<String, String> args) {
    // Keeps the caller's map, not a copy, and rebuilds argObjects from it; a null map throws here.
    this.args = args;
    argObjects = new ArrayList<InstructionArgument>();
    for(Map.Entry<String, String> entry: args.entrySet()) {
      InstructionArgument arg = new InstructionArgument(entry.getKey(), entry.getValue());
      argObjects.add(arg);
    }
  }
  public void addArg(String name, String value)
  {
   // A repeated name replaces the map value but adds a second argObjects entry, so toString prints
   // both.
   args.put(name, value);
   argObjects.add(new InstructionArgument(name, value));
  }

  public String getPhase() {
    return phase;
  }

  public void setPhase(String phase) {
    this.phase = phase;
  }

  public int getOrdinalNo()
  {
    return ordinalNo;
  }

  public void setOrdinalNo(int ordinalNo)
  {
    this.ordinalNo = ordinalNo;
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append(actionName).append('(');
    // Despite its name this flag means a first argument was already written, deciding when to
    // insert a comma.
    boolean firstArg = false;
    for(InstructionArgument arg : argObjects) {
      // don't serialize nulls as they are previously not set args
      if(arg.getValue()==null)
        continue;
      if(!firstArg)
        firstArg = true;
      else
        buffer.append(',');
      
      buffer.append(arg.toString());
    }
    buffer.append(')');
    return buffer.toString();
  }

  public boolean equals(Object o) {
    if(! (o instanceof InstructionImpl))
      return false;
    InstructionImpl other = (InstructionImpl) o;
    if(this==other)
      return true;
    // A missing phase, as with the one and two argument constructors, equals only another
    // missing phase.
    if(this.phase==null ? other.phase!=null : !this.phase.equals(other.phase))
      return false;
    if(!this.actionName.equals(other.actionName))
      return false;
    // Compares map sizes but checks only argObjects membership, so equality depends on argObjects
    // staying in step with args.
    if(this.args.size()!=other.args.size())
      return false;
    for(InstructionArgument arg: this.argObjects) {
      if(!other.argObjects.contains(arg))
        return false;
    }
    
    return true;
  }
  
  public int hashCode() {
    // Hashes phase length only, consistent with equals because equal phases have equal length; a
    // null phase counts as zero.
    return this.actionName.hashCode()*17 + (this.phase==null ? 0 : this.phase.length());
  }

}
