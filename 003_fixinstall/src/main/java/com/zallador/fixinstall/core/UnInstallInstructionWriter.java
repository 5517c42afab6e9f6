/*
 * Keeps the uninstall instructions for one IU, grouped by phase, and saves them to
 * uninstall_instructions.txt under the backup location. The constructor loads any existing file
 * into the phase map. addInstruction renames each instruction's phase to an uninstall phase and
 * appends it unless an equal one is already stored for that phase. write rewrites the whole file
 * from the map. Because loading happens at construction, a write after several adds saves the
 * earlier file content merged with the new instructions.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public class UnInstallInstructionWriter
{
  private static final IFixLogger logger =
      LoggerFactory.getLogger(UnInstallInstructionWriter.class);

  /**
   * Maps an uninstall phase name to its instructions in insertion order; set by the constructor
   * and never null afterwards.
   */
  Map<String, List<IInstruction>> instructions = null;

  /**
   * Location where is recorded the restore instruction.
   */
  File backupLocation = null;
  /**
   * Used to sort restore instructions.
   */
  OrdinalComparator ordinalComparator = null;
  /**
   * The IU to process restore instructions for.
   */
  IInstallableUnit iu = null;

  /**
   * 
   * @param backupLocation
   *          where is written bkup instructions
   * @param iu
   *          iu to process
   */
  public UnInstallInstructionWriter(File backupLocation, IInstallableUnit iu)
  {
    this.backupLocation = backupLocation;
    this.iu = iu;
    // backupLocation and iu must be assigned first, because loading builds the file path from one
    // and parses instructions against the other.
    this.instructions = loadExistingInstructions();
    ordinalComparator = new OrdinalComparator();
  }

  /**
   * Add backup instruction to save file related to an IU. Identical instructions are not saved twice.
   *
   */
  public void addInstruction(InstructionImpl instruction)
  {
    String phase = instruction.getPhase();
    // replacing the phase prefix with uninstall
    int index = phase.indexOf('.');
    // Only the text before the first dot is replaced: 'install.copy' becomes 'uninstall.copy', and
    // 'a.b.c' becomes 'uninstall.b.c'.
    if (index >= 0)
    {
      phase = "uninstall." + phase.substring(index + 1);
      instruction.setPhase(phase);
    } else
    {
      // A phase with no dot is logged but left unchanged, so the instruction is still stored under
      // its original phase name.
      logger.error("Recording uninstall instruction for invalid phase:" + phase);
    }
    // Duplicates are detected with the list's contains, so by the instructions' equals, and only
    // within the same phase.
    List<IInstruction> phaseInstructions = instructions.get(phase);
    if (phaseInstructions == null)
    {
      phaseInstructions = new LinkedList<>();
      instructions.put(phase, phaseInstructions);
    } else if (phaseInstructions.contains(instruction))
    {
      // instruction has already been saved for the IU. No need to save it
      // twice.
      return;
    }
    // add instruction
    phaseInstructions.add(instruction);
  }

  private Map<String, List<IInstruction>> loadExistingInstructions()
  {
    logger.debug("->loadExistingInstructions");
    // use hashmap since I'll always access it by key
    Map<String, List<IInstruction>> result = new HashMap<>();
    // A missing file means there are no prior instructions, so an empty map is returned and the
    // first write creates the file.
    File file = new File(backupLocation, "uninstall_instructions.txt");
    if (!file.exists())
    {
      return result;
    }
    // Each property key is a phase name and its value is the raw instruction string for that
    // phase.
    Properties existingInstructions = getInstructionsProps(file);

    for (Object key : existingInstructions.keySet())
    {
      String phase = (String) key;
      List<IInstruction> alreadyThere = result.get(phase);
      if (alreadyThere == null)
      {
        alreadyThere = new LinkedList<>();
        result.put(phase, alreadyThere);
      }
      String rawInstructions = existingInstructions.getProperty(phase);
      Collection<IInstruction> parsed =
          InstructionReader.readPhaseInstructions(rawInstructions, iu);
      for (IInstruction ins : parsed)
      {
        // The phase is taken from the property key and stamped on every parsed instruction.
        ins.setPhase(phase);
      }
      alreadyThere.addAll(parsed);
    }
    logger.debug("<-loadExistingInstructions");
    return result;
  }

  private Properties getInstructionsProps(File file)
  {
    Properties result = new Properties();
    FileInputStream in = null;
    try
    {
      in = new FileInputStream(file);
      // The file is read as UTF-8 to match write. A load failure is only logged, and the returned
      // Properties may be empty or partly filled, so construction continues with whatever was
      // read.
      result.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      in.close();
    } catch (Exception e)
    {
      logger.err(getClass(), "Failed to load existing instructions", e);
    } finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        } catch (IOException e)
        {
          logger.err(getClass(), "Failed to load existing instructions", e);
        }
      }
    }
    return result;
  }

  /**
   * Write uninstall instructions to file.
   *
   * @throws IOException if the file cannot be written
   */
  public void write() throws IOException
  {
    logger.debug("->write");
    // This is the same file name loadExistingInstructions reads. FileOutputStream truncates it, so
    // the full map is rewritten each time.
    File file = new File(backupLocation, "uninstall_instructions.txt");
    try
    {
      try (FileOutputStream fos = new FileOutputStream(file);
          BufferedWriter out =
              new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));)
      {
        for (String phase : instructions.keySet())
        {
          // Each phase becomes one CRLF-terminated line of toString values: instructions A and B
          // under uninstall.copy are written as 'uninstall.copy=A;B;'.
          StringBuilder buffer = new StringBuilder(phase).append('=');

          boolean firstInstruction = false;
          List<IInstruction> phaseInstructions = instructions.get(phase);
          // Sorting reorders the stored list in place.
          sort(phaseInstructions);
          for (IInstruction instruction : phaseInstructions)
          {
            // ensure that no additional ';' is inserted
            if (!firstInstruction)
            {
              firstInstruction = true;
            } else
            {
              buffer.append(';');
            }
            buffer.append(instruction.toString());
          }
          // add final ';'
          if (!instructions.isEmpty())
          {
            buffer.append(';');
          }

          out.append(buffer.toString()).append("\r\n");
        }
      }
    } catch (Exception writeError)
    {
      // The same exception is rethrown after logging, so the caller receives the original error.
      logger.error("Error in write", writeError);
      throw writeError;
    }
  }

  /**
   * If all instruction have ordinal, then sort them
   * @param instructions instructions of one phase
   */
  private void sort(List<IInstruction> instructions)
  {
    // An empty list counts as sortable. Any negative ordinal leaves the whole phase in its
    // recorded order.
    boolean sortRequired = true;
    for (IInstruction instruction : instructions)
    {
      if (instruction.getOrdinalNo() < 0)
      {
        sortRequired = false;
        break;
      }
    }
    if (sortRequired)
    {
      Collections.sort(instructions, ordinalComparator);
    }
  }

  /**
   * Orders instructions by ascending ordinal number, comparing the ordinals as boxed Integers.
   */
  static class OrdinalComparator implements Comparator<IInstruction>, Serializable
  {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(IInstruction o1, IInstruction o2)
    {
      Integer i1 = o1.getOrdinalNo();
      Integer i2 = o2.getOrdinalNo();
      return i1.compareTo(i2);
    }
  }
}
