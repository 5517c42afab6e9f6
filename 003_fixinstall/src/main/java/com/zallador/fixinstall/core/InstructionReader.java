/*
 * Turns instruction text into instruction objects and action wrappers for fix provisioning.
 * Instruction text is a ';'-separated list, and parseSingleInstruction parses each part as
 * name(arg:value,...). readInstructions(IInstallableUnit) applies this to p2 touchpoint data
 * grouped by phase. The Reader and InputStream variants take one phase line from a properties file
 * and resolve each name to an action in the context's action map. For phase 3 with no listed
 * actions they add the target and affected products' shutdown actions instead, and malformed text
 * or unknown action names raise IllegalArgumentException.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.ProvisionAction;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IFixProduct;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;

/**
 * Reads phase instructions of an action and converts them to IInstruction.
 */
public final class InstructionReader {

  private static final IFixLogger logger = LoggerFactory.getLogger(InstructionReader.class);
  
  private InstructionReader() {

  }

  /**
   * Merges instructions from all touchpoint data into one list per phase key, in touchpoint order;
   * a phase with an empty body still gets an empty list. A null unit, or one with no touchpoint
   * data, gives an empty map.
   */
  public static Map<String, Collection<IInstruction>> readInstructions(IInstallableUnit unit) {
    logger.debug("Reading instructions for iu: " + unit);
    Map<String, Collection<IInstruction>> instructions = new HashMap<String, Collection<IInstruction>>();
    if (unit == null)
      return instructions;
    Collection<ITouchpointData> touchpoints = unit.getTouchpointData();
    if (touchpoints == null || touchpoints.isEmpty())
      return instructions;

    for (ITouchpointData touchpoint : touchpoints) {
      Map<String, ITouchpointInstruction> touchpointInstructions = touchpoint.getInstructions();
      if (touchpointInstructions == null)
        continue;
      for (Map.Entry<String, ITouchpointInstruction> entry : touchpointInstructions.entrySet()) {
        String phase = entry.getKey();
        Collection<IInstruction> existing = instructions.get(phase);
        if (existing == null) {
          existing = new LinkedList<IInstruction>();
          instructions.put(phase, existing);
        }
        String rawInstructions = entry.getValue().getBody();
        Collection<IInstruction> phaseInstructions = readPhaseInstructions(rawInstructions, unit);
        existing.addAll(phaseInstructions);
        logger.debug("Read instruction for iu '" + unit + "' phase= " + phase + " instr:" + rawInstructions);
      }
    }
    return instructions;
  }

  public static Collection<IInstruction> readPhaseInstructions(String rawInstructions, IInstallableUnit iu) {
    Collection<IInstruction> result = new LinkedList<IInstruction>();

    if (rawInstructions == null || rawInstructions.trim().isEmpty()) {
      return result;
    }

    rawInstructions = rawInstructions.trim();
    // Splitting on every ';' means a ';' inside an argument value also ends the instruction. Blank
    // pieces, such as the one after a trailing ';', parse to null and are skipped.
    String tokens[] = rawInstructions.split(";");
    for (int i = 0; i < tokens.length; i++) {
      IInstruction instruction = parseSingleInstruction(tokens[i], iu);
      if (instruction != null)
        result.add(instruction);
    }

    return result;
  }

  /**
   * 
   * @param in
   *          the instruction properties as input stream
   * @param phase
   *          the phase this properties are used for
   * @param context
   * @param unit
   */
  public static List<FixActionWrapper> readInstructions(InputStream in, String phase, SAGProvContext context, IInstallableUnit unit)
    throws Exception {
    // ISO-8859-1 is the encoding Properties.load(InputStream) uses, so byte input is read the same
    // way it would be as a stream.
    return readInstructions(new InputStreamReader(in, StandardCharsets.ISO_8859_1), phase, context, unit);
  }

  /** The same, for instructions read as text, such as the UTF-8 uninstall_instructions.txt. */
  public static List<FixActionWrapper> readInstructions(Reader in, String phase, SAGProvContext context, IInstallableUnit unit)
    throws Exception {
	IFixLogger log = context.getLogger();
	log.debug("readInstructions for iu: " + unit + " phase: " + phase);
    
	List<FixActionWrapper> actions = new ArrayList<FixActionWrapper>();
	
	Properties props = new Properties();
    props.load(in);
    // The reader is closed here, so callers must not use it again.
    in.close();

    String instructions = null;
    ProvisionAction provisionAction = context.getProvisionAction();
    
    // For any other provision action no phase line is read, so the result holds only the phase 3
    // shutdown actions, if any.
    if (provisionAction == ProvisionAction.INSTALL || provisionAction == ProvisionAction.UNINSTALL) {
      // read the instructions for this phase
       instructions = props.getProperty(phase);
    }
    
    if (instructions != null && !instructions.trim().isEmpty()) {
      String tokens[] = instructions.split(";");
      for (int i = 0; i < tokens.length; i++) {
        log.debug("Parsing instruction line: '" + tokens[i] + "'");
        FixActionWrapper action = instructionToFixAction(tokens[i], context, unit);
        if (action != null)
          actions.add(action);
      }
    }
    
      // if there is no action defined for phase 3 then will call the 
      // target product shutdown hook actions automatically.
    if ((phase.equals("install.phase3") || phase.equals("uninstall.phase3")) && actions.isEmpty())
    {
      // Runs only when the phase listed no actions. Each target product's shutdown action is
      // parsed as an instruction, with "()" appended when it has no '(', e.g. "stop" becomes
      // "stop()".
      Collection<IFixProduct> products = context.getTargetProducts(unit);
      for (IFixProduct product : products)
      {
        String shutdownHook = product.getShutdownAction();
        if (shutdownHook != null)
        {
          FixActionWrapper action = null;
          if (shutdownHook.indexOf('(') == -1)
            action = instructionToFixAction(shutdownHook + "()", context, unit);
          else
            action = instructionToFixAction(shutdownHook, context, unit);

          if (action != null)
          {
            action.setSkipUninstallInstruction(true);
            actions.add(action);
          }
        }
      }

      // Affected products are checked for null and empty, unlike target products above. Their
      // actions also record the product they belong to and are flagged as affected-product
      // actions.
      Collection<IFixProduct> affectedProducts = context.getAffectedProducts(unit);
      if (affectedProducts != null && !affectedProducts.isEmpty()){
      for (IFixProduct affectedProduct : affectedProducts)
      {
        String affectedShutdownHook = affectedProduct.getShutdownAction();
        if (affectedShutdownHook != null)
        {
          FixActionWrapper action = null;
          if (affectedShutdownHook.indexOf('(') == -1)
            action = instructionToFixAction(affectedShutdownHook + "()", context, unit);
          else
            action = instructionToFixAction(affectedShutdownHook, context, unit);

          if (action != null)
          {
            action.setAffectedProductAction(true);
            action.setAffectedProduct(affectedProduct);
            action.setSkipUninstallInstruction(true);
            actions.add(action);
          }
        }
      }
      }
    }
    
    StringBuilder allActions = new StringBuilder();
    for (FixActionWrapper action : actions)
    {
      allActions.append(action.getName());
      allActions.append(", ");
    }
    // Cuts the trailing ", " so actions a and b log as "a, b"; with no actions a single space is
    // logged.
    String action =  allActions.length() > 0 ? allActions.substring(0, allActions.length()-2) : " ";
    log.info("Phase: "+phase+"> Actions for iu:" + unit + " action: "+ action);
    return actions;
  }
  
  /**
   * Reads post provisioning instructions from IInstallableUnits and converts them to FixActions.
   * @param iu
   * @param context
   * @return A list of FixActionWrapper
   */
  public static List<FixActionWrapper> readPostProvisioningInstructions(
      IInstallableUnit iu, SAGProvContext context) {
    
    // Each post-provisioning instruction goes through the same action lookup, so an unknown action
    // name throws instead of being left out.
    List<FixActionWrapper> actions = new ArrayList<FixActionWrapper>();
    if (context.getPostProvisionInstructions(iu) != null) { 
    for (IInstruction instruction : context.getPostProvisionInstructions(iu)) {
      actions.add(instructionToFixAction(instruction, context, iu));
    }
    }
    return actions;
  }

  /**
   * parse instruction in the format of: instruction ::= Id "(" arguments ")" arguments ::= /* empty | arg {","
   * arg} arg ::= argname ":" argvalue
   */
  private static IInstruction parseSingleInstruction(String instruction, IInstallableUnit unit) {
    // An empty or blank string, or the literal "s", gives no instruction.
    if (instruction.equals("") || instruction.equals("s") || instruction.trim().equals(""))
      return null;
    logger.debug("parseSingleInstruction iu: " + unit + " instruction:" + instruction);
    // The first '(' and last ')' bound the argument list, so parentheses inside values are kept
    // and text after the last ')' is ignored; e.g. "a(x:f(1)) z" gives action a with x=f(1).
    int start = instruction.indexOf('(');
    int end = instruction.lastIndexOf(')');
    if (start == -1 || end == -1 || start > end) {
      String strFixNameIdVer = CoreUtil.getFixNameIdVer(unit);
      StringBuilder msg = new StringBuilder(25);
      msg.append("Bad fix/CD detected" + (unit != null ? " for iu: '" + strFixNameIdVer + "'. " : ". "))
        .append("Couldn't parse instruction: '").append(instruction).append("'. Make sure it is valid.");
      logger.error("Error :" + msg.toString());
      throw new IllegalArgumentException(msg.toString());
    }

    String actionName = instruction.substring(0, start).trim();
    String argsString = instruction.substring(start + 1, end);
    // No arguments, e.g. "restart()", gives an instruction with an empty argument map and no
    // phase.
    if (argsString.length() == 0) {
      logger.debug("parseSingleInstruction iu: " + unit + " made action:" +actionName);
      return new InstructionImpl(actionName);
    }

    // StringTokenizer skips empty pieces, so "a:1,,b:2" still yields just a and b.
    StringTokenizer tokenizer = new StringTokenizer(argsString, ",");
    // TreeMap orders arguments by name, which becomes the order InstructionImpl keeps them in and
    // prints them.
    Map<String, String> params = new TreeMap<String, String>();
    String strLastParamName = null;
    while (tokenizer.hasMoreTokens()) {
      String nameValue = tokenizer.nextToken();
      int colonIndex = nameValue.indexOf(':');
      // A piece without ':' is joined back onto the previous value with its comma, so
      // "copy(src:a,b,dst:c)" yields src="a,b" and dst="c". A first piece without ':' throws.
      if (colonIndex == -1) {
        if(strLastParamName != null)
        {
          // it means it is not a new param after a comma. But it is part of the actual param value
          StringBuilder strVal = new StringBuilder();
          strVal.append(params.get(strLastParamName)).append(',').append(nameValue);
          params.put(strLastParamName, strVal.toString());
          continue;
        }
        String strMess = "Cannot parse instruction: " + instruction + " for fix " + CoreUtil.getFixNameIdVer(unit);
        logger.error("Error :"+ strMess);
        throw new IllegalArgumentException(strMess);
      }
      // Splits at the first ':' only, so "path:C:\tmp" gives the name path and the value C:\tmp; a
      // repeated name overwrites the earlier value.
      String name = nameValue.substring(0, colonIndex).trim();
      String value = nameValue.substring(colonIndex + 1).trim();
      params.put(name, value);
      strLastParamName = name;
    }

    logger.debug("parseSingleInstruction iu: " + unit + " made action: " + actionName);
    return new InstructionImpl(actionName, params);
  }

  /**
   * Convert instruction string to a FixAction.
   * 
   * @return FixActionWrapper around the actual FixAction, or null for an empty instruction
   */
  private static FixActionWrapper instructionToFixAction(String instructionRaw, SAGProvContext context,
    IInstallableUnit unit) {
    IInstruction instruction = parseSingleInstruction(instructionRaw, unit);
    if (instruction == null)
      return null; // empty instruction
    return instructionToFixAction(instruction, context, unit);
  }

  private static FixActionWrapper instructionToFixAction(IInstruction instruction, SAGProvContext context, IInstallableUnit unit) {
    IFixLogger log = context.getLogger();
    String strActionName = instruction.getActionName();
    // Lookup is by exact action name, and no match throws rather than skipping the instruction.
    IFixAction action = lookupAction(strActionName, context);
    if (action == null) {
      String strMess = "Bad fix/CD detected for iu: '" + CoreUtil.getFixNameIdVer(unit) 
        + "'. Following instruction '" + instruction + "' NO Action: '" + strActionName +"' found";
      log.error(strMess);
      throw new IllegalArgumentException(strMess);
    }
    log.debug("instructionToFixAction " + CoreUtil.getFixNameIdVer(unit) + " " + instruction + " ");
    // Null or empty arguments are replaced with a fresh empty map, so the wrapper never receives
    // null arguments.
    if((instruction.getArgs()!=null) && (!instruction.getArgs().isEmpty())) {
      return new FixActionWrapper(action, instruction.getArgs(), context);
    } else {
      return new FixActionWrapper(action, new HashMap<String, String>(), context);
    }
  }

  private static IFixAction lookupAction(String actionName, SAGProvContext context) {
    IFixAction action = null;
    action = context.getAllActionsMap().get(actionName);
    return action;
  }
}
