/*
 * Runs a command-line page that deletes fix backups older than a chosen period. Four prompts ask,
 * in order, for the install directory, a period type (days, weeks or months), a number of periods
 * and a Y/N confirmation. Accepting the number computes a cutoff date, loads the matching fixes
 * into fixesForDeleteBackup and prints them. validate later hands that same object to
 * deleteFixBackup. Values pass between steps through the application's "installDir", "periodType"
 * and "backupDeletePeriod" inputs and the context parameter "date".
 */
package com.zallador.fixinstall.cmdlineinstaller.pages;

import com.zallador.fixinstall.app.DeleteBackupFixes;
import com.zallador.fixinstall.cmdlineinstaller.renderer.IRenderer;
import com.zallador.fixinstall.cmdlineinstaller.renderer.ListBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.renderer.RenderFlowControl;
import com.zallador.fixinstall.cmdlineinstaller.renderer.TextBoxRender;
import com.zallador.fixinstall.cmdlineinstaller.resources.Messages;
import com.zallador.fixinstall.core.utils.CoreUtil;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.osgi.util.NLS;

public class DeleteBackupPage extends AbstractFixPage {

	/**
	 * Property key read from each installable unit to obtain the name printed in the listings.
	 */
	private static final String COM_ZALLADOR_WM_FIX_DISPLAY_NAME = "com.zallador.wm.fix.displayName"; //$NON-NLS-1$
	/**
	 * Renderer names come from message resources; validateRendererInput matches prompts by
	 * comparing these values with renderer.getName().
	 */
	private static final String RENDER_LISTBOX_TIME_PERIOD_TYPE = Messages.DeleteBackupPage_TIME_PERIOD;
	private static final String RENDER_TEXTBOX_INSTALL_DIRECTORY = Messages.DeleteBackupPage_INSTALL_DIR;
	private static final String RENDER_TEXTBOX_PERIOD_VALUE = Messages.DeleteBackupPage_PERIOD_VALUE;
	private static final String RENDER_CONFIRM_DELETE = Messages.DeleteBackupPage_CONFIRM_DELETE;
	/**
	 * Cutoff date text set by calculateTimeAndGetFixes and printed after the period value is
	 * accepted.
	 */
	private String date;
	/**
	 * Formats each backup timestamp to minute precision for the listings.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); //$NON-NLS-1$
	/**
	 * Null until the period value is accepted; then read by both print methods and by validate.
	 */
	private DeleteBackupFixes fixesForDeleteBackup;

	public DeleteBackupPage(boolean silent) {
		super(silent);
	}

	@Override
	public void buildPage() {
		logger.debug("->buildPage"); //$NON-NLS-1$
		addRenderer(buildInstallDirRenderer(), RENDER_TEXTBOX_INSTALL_DIRECTORY);
		addRenderer(buildDeleteBackupPeriodTypeRenderer(), RENDER_LISTBOX_TIME_PERIOD_TYPE);
		addRenderer(buildDeletePeriodRenderer(), RENDER_TEXTBOX_PERIOD_VALUE);
		addRenderer(buildConfirmDeleteBackupRenderer(), RENDER_CONFIRM_DELETE);
		logger.debug("<-buildPage"); //$NON-NLS-1$
	}

	@Override
	public RenderFlowControl validateRendererInput(IRenderer renderer, RenderFlowControl nextFlow) {
		// The period type may be answered with a number or an option name. A numeric answer is
		// turned into the option name, so the shared "periodType" holds a name that
		// calculateTimeDate can take.
		if (renderer.getName().equals(RENDER_LISTBOX_TIME_PERIOD_TYPE)) {
			ListBoxRender listbox = (ListBoxRender) renderer;
			String value = renderer.getInputValue();
			if (CoreUtil.isNumeric(value)) {
				value = listbox.getOptionNameById(renderer.getInputValue());
			} else {
				value = renderer.getInputValue();
			}
			application.getUserInput("periodType").setValue(value); //$NON-NLS-1$
			renderer.getInput().setValue(value);
		}
		if (renderer.getName().equals(RENDER_TEXTBOX_INSTALL_DIRECTORY)) {
			String installDir = null;
			installDir = renderer.getInputValue();
			application.getUserInput("installDir").setValue(installDir); //$NON-NLS-1$
			IStatus status = application.validateInstallDir();
			if (!status.isOK()) {
				setInvalidInput(true, status.getMessage());
				nextFlow = RenderFlowControl.PAGE_INVALID;
			} else {
				renderer.getInput().setValue(installDir);
			}
		}

		// Order matters here: the period number is handled after the period type, because
		// calculateTimeAndGetFixes reads "periodType" from the shared input.
		if (renderer.getName().equals(RENDER_TEXTBOX_PERIOD_VALUE)) {
			String periodValue = null;
			periodValue = renderer.getInputValue();
			// The value is stored before it is validated, so a rejected entry is still in the
			// shared input until the user re-enters it.
			application.getUserInput("backupDeletePeriod").setValue(periodValue); //$NON-NLS-1$
			renderer.getInput().setValue(periodValue);

			IStatus status = validatePeriodTime(periodValue);
			if (!status.isOK()) {
				setInvalidInput(true, status.getMessage());
				logger.err(this.getClass(), status.getMessage());
				logger.console(status.getMessage());
				CoreUtil.markDetailedError(status, 50);
				// Returning here re-prompts only the period value; the cutoff is not computed.
				return RenderFlowControl.RENDER_INVALID;
			} else {
				// calculate time
				nextFlow = calculateTimeAndGetFixes(nextFlow);
				logger.console(Messages.CmdLine_Backup_Delete_Info+ date);
				// list the immutable fixes, if any
				if (fixesForDeleteBackup != null && !fixesForDeleteBackup.getSetOfImutableFixesForDeleteBackup().isEmpty()) {
					// Immutable fixes are listed separately after the main list, and only when
					// that set is non-empty.
					printInfoForImmutableFixesBackup();
				}
			}
		}

		if (renderer.getName().equals(RENDER_CONFIRM_DELETE)) {
			String confirm = null;
			confirm = renderer.getInputValue();
			renderer.validateInput(nextFlow);

			// The flow comes from validateConfirmDialog, which reads the raw answer.
			nextFlow = validateConfirmDialog(nextFlow, confirm);
		}
		return nextFlow;
	}

	/**
	 * Converts the period into a cutoff, fetches the fixes whose backups fall within it and prints
	 * them. A bad period re-prompts with RENDER_INVALID. A null result or an empty set removes
	 * this page from the previous page and returns PAGE_HOME. Any other exception gives
	 * PAGE_INVALID.
	 */
	private RenderFlowControl calculateTimeAndGetFixes(RenderFlowControl nextFlow) {
		Map<String, String> resultMap;
		try {
			String periodType = application.getUserInput("periodType").getValue().toLowerCase(Locale.ENGLISH); //$NON-NLS-1$
			// Integer.parseInt throws NumberFormatException, a subclass of
			// IllegalArgumentException, so the catch below handles it.
			int time = Integer.parseInt(application.getUserInput("backupDeletePeriod").getValue()); //$NON-NLS-1$
			resultMap = CoreUtil.TimePeriodEnum.calculateTimeDate(periodType, time);
		} catch (IllegalArgumentException e) {
			String reason = Messages.DeleteBackupPage_EXC_CALCULATING_PERIOD;
			setInvalidInput(true, reason);
			logger.err(this.getClass(), reason + e.getMessage());
			CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", reason, e), -1); //$NON-NLS-1$
			return RenderFlowControl.RENDER_INVALID;
		}
		// calculateTimeDate is expected to return the cutoff under "timestamp" as a number string
		// and its readable form under "date".
		long timestamp = Long.parseLong(resultMap.get("timestamp")); //$NON-NLS-1$
		date = resultMap.get("date"); //$NON-NLS-1$

		// The date is also published in the context parameters for code outside this page.
		application.getContext().getParameters().put("date", date); //$NON-NLS-1$

		try {
			// The install directory was stored by the first prompt.
			fixesForDeleteBackup = application.getFixesForDeleteBackup(timestamp,new NullProgressMonitor(),application.getUserInput("installDir").getValue()); //$NON-NLS-1$
			if (null == fixesForDeleteBackup) {
				// A null result is reported using the "statusMessage" the context parameters hold
				// at that point.
				setInvalidInput(true, "\n" + "Error"  + ": " + application.getContext().getParameters().get("statusMessage")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

				// This page is removed from the previous page before returning home.
				getPreviousPage().removePage(this);
				nextFlow = RenderFlowControl.PAGE_HOME;
				return nextFlow;
			}
			if (fixesForDeleteBackup.getSetOfFixesForDeleteBackup().isEmpty()) {
				setInvalidInput(true,	Messages.DeleteBackupPage_NO_FIXES_FOR_PERIOD + date + "'."); //$NON-NLS-1$
				getPreviousPage().removePage(this);
				nextFlow = RenderFlowControl.PAGE_HOME;
				return nextFlow;
			} else {
				printInfoForFixesBackupDelete();
			}

		} catch (Exception e) {
			// A catch-all path: any failure while fetching or printing marks the page invalid
			// instead of returning home.
			String reason = Messages.DeleteBackupPage_NO_FIXES;
			setInvalidInput(true, reason);
			nextFlow = RenderFlowControl.PAGE_INVALID;
			CoreUtil.markDetailedError(new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", reason, e), -1); //$NON-NLS-1$
			logger.err(this.getClass(), Messages.DeleteBackupPage_EXC_GETTING_FIXES + e.getMessage(), e);
		}
		return nextFlow;
	}

	/**
	 * Compares the answer ignoring case, like the inventory page. On "Y" it also prints the delete
	 * message and where the log for the given install directory is, before returning PAGE_NEXT.
	 */
	private RenderFlowControl validateConfirmDialog(RenderFlowControl nextFlow, String confirmOption) {
		if (null != confirmOption) {
			if (!confirmOption.equalsIgnoreCase("N")	&& !confirmOption.equalsIgnoreCase("Y")) { //$NON-NLS-1$ //$NON-NLS-2$
				logger.console(com.zallador.fixinstall.cmdlineinstaller.resources.Messages.CmdLine_Invalid_Input_Msg);
				nextFlow = RenderFlowControl.RENDER_INVALID;
			} else if (confirmOption.equalsIgnoreCase("N")) { //$NON-NLS-1$
				nextFlow = RenderFlowControl.PAGE_HOME;
			} else {
				logger.console(Messages.CmdLine_Backup_Delete_Msg);
				String installDir = application.getUserInput("installDir").getValue(); //$NON-NLS-1$
				String msg = NLS.bind(Messages.CmdLine_Backup_Delete_Log_File_Msg, installDir);
				
				logger.console(msg);
				nextFlow = RenderFlowControl.PAGE_NEXT;
			}
		}
		return nextFlow;
	}

	/**
	 * Rejects null, non-numeric and longer-than-three-character values, in that order: "999"
	 * passes but "1000" fails the length check.
	 */
	private IStatus validatePeriodTime(String periodValue) {
		logger.debug("->validatePeriodTime"); //$NON-NLS-1$
		IStatus status = Status.OK_STATUS;

		if (periodValue == null) {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", Messages.DeleteBackupPage_EMPTY_PERIOD); //$NON-NLS-1$
		}

		if (!CoreUtil.isNumeric(periodValue)) {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", Messages.DeleteBackupPage_INVALID_PERIOD); //$NON-NLS-1$
		}

		if (periodValue.length() > 3) {
			return new Status(IStatus.ERROR, "com.zallador.fixinstall.cmdlineinstaller", Messages.DeleteBackupPage_INVALID_LENGTH); //$NON-NLS-1$
		}
		logger.debug("<-validatePeriodTime"); //$NON-NLS-1$
		return status;
	}

	private void printInfoForFixesBackupDelete() {
		logger.debug("->printInfoForFixesBackupDelete"); //$NON-NLS-1$

		String dateStr = ""; //$NON-NLS-1$
		
		logger.console(Messages.DeleteBackupPage_INFO_FOR_BEHAVIOR);  
		
	
		// Starts at 1 so entries print as 1), 2), and so on.
		int counter = 1;
		Set<IInstallableUnit> allFixesBackup = fixesForDeleteBackup.getSetOfFixesForDeleteBackup();
		// The column width is the longest display name. get() is safe here because this method
		// only runs when the set is non-empty.
		int fixNameMaxLength = allFixesBackup.stream().map
				(m -> m.getProperty(COM_ZALLADOR_WM_FIX_DISPLAY_NAME)).max(Comparator.comparing(String::length)).get().length();
		for (IInstallableUnit unit : allFixesBackup) {		
			String fixName = unit.getProperty(COM_ZALLADOR_WM_FIX_DISPLAY_NAME);
			long ts = fixesForDeleteBackup.getTimestamp(unit);
			// A timestamp of -1 means the unit has none, and formatting is skipped.
			if (-1 != ts) {
				Date date = new Date(ts);
				dateStr = dateFormat.format(date).toString();
			}
			logger.console(counter++ + ") " +CoreUtil.setOffsetOfDate(fixNameMaxLength, fixName) +dateStr); //$NON-NLS-1$
		}
		// counter was post-incremented past the last entry, so it is decremented first: three
		// fixes leave it at 4 and print "Total: 3".
		logger.console("\nTotal: " + --counter + " fixes.");  //$NON-NLS-1$ //$NON-NLS-2$ 
		
		logger.debug("<-printInfoForFixesBackupDelete"); //$NON-NLS-1$
	}

	/**
	 * Prints the immutable fixes in the same numbered, aligned format. The caller checks that the
	 * set is non-empty before the max(...).get() runs.
	 */
	@SuppressWarnings("boxing")
	private void printInfoForImmutableFixesBackup() {
		int counter = 1;
		String dateStr = ""; //$NON-NLS-1$
		
		logger.console(Messages.DeleteBackupPage_INFO_IMUTABLE_LABEL);
		
		Set<IInstallableUnit> allFixesBackup = fixesForDeleteBackup.getSetOfImutableFixesForDeleteBackup();
		// Width of the longest immutable fix name, used to align the date column.
		int fixNameMaxLength = allFixesBackup.stream().map
				(m -> m.getProperty(COM_ZALLADOR_WM_FIX_DISPLAY_NAME)).max(Comparator.comparing(String::length)).get().length();
		for (IInstallableUnit unit : allFixesBackup) {
			String imFixesNames = unit.getProperty(COM_ZALLADOR_WM_FIX_DISPLAY_NAME);
			long ts = fixesForDeleteBackup.getTimestamp(unit);
			if (-1 != ts) {
				Date date = new Date(ts);
				dateStr = dateFormat.format(date);
			}
			logger.console(counter++ + ") " + CoreUtil.setOffsetOfDate(fixNameMaxLength, imFixesNames) +dateStr); //$NON-NLS-1$
		}
	}

	// list box of the period types (days, weeks, months)
	class PeriodTypeListBox extends ListBoxRender {

		/**
		 * Builds the prompt: the label, each option numbered from 1, the back/exit hint, the list
		 * prompt and, when the default is non-blank, the default in brackets, e.g. "[3]?".
		 */
		@Override
		public String getRenderMessage() {
			StringBuilder buf = new StringBuilder(18);
			buf.append("\n\n").append(label) //$NON-NLS-1$
					.append('\n').append('\n');
			for (int i = 0; i < optionsName.length; i++) {
				buf.append(i + 1).append(") ").append(optionsName[i]).append('\n'); //$NON-NLS-1$
			}
			buf.append("\n\n") //$NON-NLS-1$
					.append(
							com.zallador.fixinstall.cmdlineinstaller.resources.Messages.CmdLine_Navigation_Back_Exit_Prompt)
					.append("\n\n") //$NON-NLS-1$
					.append(com.zallador.fixinstall.cmdlineinstaller.resources.Messages.CmdLine_ListBox_Prompt);

			if (getDefaultValue() != null && !getDefaultValue().trim().equals("")) { //$NON-NLS-1$
				buf.append('[').append(getDefaultValue()).append("]?"); //$NON-NLS-1$
			}
			return buf.toString();
		}

		/**
		 * Checks the answer in this order. A number from 1 to the option count is accepted; with
		 * three options "3" passes and "0" or "4" re-prompts. Then "X" exits and "B" goes back.
		 * Finally an exact, case-sensitive option name is accepted, and anything else re-prompts.
		 */
		@Override
		public RenderFlowControl validateInput(RenderFlowControl renderFlow) {
			logger.debug("->validateInput"); //$NON-NLS-1$
			String value = getInputValue();

			if (CoreUtil.isNumeric(value)) {
				int selectedIndex = Integer.parseInt(value);
				if (selectedIndex > 0 && selectedIndex <= optionsName.length) {
					logger.debug("<-validateInput"); //$NON-NLS-1$
					return RenderFlowControl.RENDER_NEXT;
				}
				// invalid input, re-render
				setInvalidInput(true, Messages.DeleteBackupPage_INVALID_PERIOD_TYPE);
				return RenderFlowControl.RENDER_INVALID;
			}

			if ("X".equalsIgnoreCase(value)) { // check if user wants to exit here //$NON-NLS-1$
				return RenderFlowControl.EXIT;
			}

			if ("B".equalsIgnoreCase(value)) { // check if user wants to go back //$NON-NLS-1$
				// Going back removes this page from the previous page before PAGE_PREVIOUS is
				// returned.
				DeleteBackupPage.this.getPreviousPage().removePage(page);
				return RenderFlowControl.PAGE_PREVIOUS;
			}
			boolean invalid = true;
			for (int i = 0; i < optionsName.length; i++) {
				if (value.equals(optionsName[i])) {
					invalid = false;
					break;
				}
			}
			if (!invalid) {
				logger.debug("<-validateInput"); //$NON-NLS-1$
				return RenderFlowControl.RENDER_NEXT;
			}
			// invalid input, re-render
			setInvalidInput(true, Messages.DeleteBackupPage_INVALID_PERIOD_TYPE);
			return RenderFlowControl.RENDER_INVALID;
		}
	}

	@Override
	public RenderFlowControl validate(RenderFlowControl nextFlow) {
		logger.debug("->validate"); //$NON-NLS-1$
		String installDir = application.getUserInput("installDir").getValue(); //$NON-NLS-1$
		
		logger.debug("->delete backup"); //$NON-NLS-1$
		IStatus status = application.deleteFixBackup(installDir,fixesForDeleteBackup,new NullProgressMonitor());
		logger.debug("<-delete backup"); //$NON-NLS-1$
		if (!status.isOK()) {			
			setInvalidInput(true, status.getMessage());
			nextFlow = RenderFlowControl.PAGE_INVALID;
			logger.debug("<-validate"); //$NON-NLS-1$
			return nextFlow;
		}

		logger.console(status.isOK() ? Messages.DeleteFixBackupSuccessMessage : Messages.DeleteFixBackupFailMessage);
		logger.debug("<-validate"); //$NON-NLS-1$
		
		return RenderFlowControl.PAGE_HOME;
	}

	private IRenderer buildDeleteBackupPeriodTypeRenderer() {
		logger.debug("->buildDeleteBackupPeriodTypeRenderer"); //$NON-NLS-1$
		ListBoxRender renderer = new PeriodTypeListBox();
		renderer.setLabel(com.zallador.fixinstall.cmdlineinstaller.resources.Messages.CmdLine_Backup_Type_Label);
		// The options are listed in this order, so the prompt numbers them 1 for days, 2 for weeks
		// and 3 for months.
		renderer.setOptions(new String[] { CoreUtil.TimePeriodEnum.DAYS.toString(), CoreUtil.TimePeriodEnum.WEEKS.toString(), CoreUtil.TimePeriodEnum.MONTHS.toString() });
		String defaultValue = application.getUserInput("periodType").getValue(); //$NON-NLS-1$
		// When the stored period type is not among the options (-1), the default falls back to 3,
		// the third listed option, months.
		int defaultIndex = renderer.getIndexByName(defaultValue);  //by default months will be selected
		if(defaultIndex == -1) {
			defaultIndex = 3;
		}
		renderer.setDefaultValue(String.valueOf(defaultIndex));
		// Binding to the shared "periodType" input keeps the chosen value between visits to the
		// page.
		renderer.setInput(getApplication().getUserInput("periodType")); //$NON-NLS-1$

		logger.debug("<-buildDeleteBackupPeriodTypeRenderer"); //$NON-NLS-1$
		return renderer;
	}

	private IRenderer buildInstallDirRenderer() {
		logger.debug("->buildInstallDirRenderer"); //$NON-NLS-1$
		TextBoxRender renderer = new TextBoxRender();
		renderer.setLabel(com.zallador.fixinstall.cmdlineinstaller.resources.Messages.CmdLine_Backup_Delete_Install_Dir);
		String defaultValue = application.getUserInput("installDir").getValue(); //$NON-NLS-1$
		renderer.setDefaultValue(defaultValue);
		renderer.setInput(getApplication().getUserInput("installDir")); //$NON-NLS-1$
		logger.debug("<-buildInstallDirRenderer"); //$NON-NLS-1$
		return renderer;
	}

	private IRenderer buildDeletePeriodRenderer() {
		logger.debug("->buildDeletePeriodRenderer"); //$NON-NLS-1$
		TextBoxRender renderer = new TextBoxRender();
		renderer.setLabel(com.zallador.fixinstall.cmdlineinstaller.resources.Messages.CmdLine_Backup_Delete_Period);
		String defaultValue = application.getUserInput("backupDeletePeriod").getValue(); //$NON-NLS-1$
		renderer.setDefaultValue(defaultValue);
		renderer.setInput(getApplication().getUserInput("backupDeletePeriod")); //$NON-NLS-1$
		logger.debug("<-buildDeletePeriodRenderer"); //$NON-NLS-1$
		return renderer;
	}

	private IRenderer buildConfirmDeleteBackupRenderer() {
		logger.debug("->buildConfirmDeleteBackupRenderer"); //$NON-NLS-1$
		// The confirmation uses a plain text box; its answer is interpreted only by
		// validateConfirmDialog.
		TextBoxRender renderer = new TextBoxRender();
		renderer.setLabel(com.zallador.fixinstall.cmdlineinstaller.resources.Messages.Cmdline_Deleteconfirm_Label);
		// An empty answer presumably falls back to "N", which returns to the home page without
		// deleting anything.
		String defaultValue = "N"; //$NON-NLS-1$
		renderer.setDefaultValue(defaultValue);

		logger.debug("<-buildConfirmDeleteBackupRenderer"); //$NON-NLS-1$
		return renderer;
	}
}
