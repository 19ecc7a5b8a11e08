/*
 * Base class for printing strategies. Subclasses implement the handlers for environment, print job
 * and printing lifecycle events, while this class holds the shared PrintingManager, a running
 * event report and the last error. Retry scheduling is only the manager's retrying flag, so it is
 * shared with anything else that reads that flag. Reported events are kept newest first and are
 * appended to error messages by enrichErrorMessage until resetReport clears them.
 */
package com.valvivan.application.image.printer;

import com.valvivan.application.error.StandardError;
import com.valvivan.application.util.MiscUtils;
import com.valvivan.application.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public abstract class PrintingStrategy {

	/**
	 * Event lines, newest first; each one starts with "- " and a formatted timestamp.
	 */
	private List<String> report;
	private Throwable lastError;
	private PrintingManager printingManager;
	
	public abstract void handleEnvironmentSetupEvent();
	
	public abstract void handleEnvironmentCleanupEvent();

	public abstract void handlePrintjobStartEvent() throws StandardError;
	
	public abstract void handlePrintJobStopEvent() throws StandardError;
	
	public abstract void handlePrintJobNoMoreEvents(PrintJobListener printJobListener, PrintJobEvent printJobEvent);
	
	public abstract void handlePrintingInitializationEvent();
	
	public abstract void handlePrintingTerminationEvent();
	
	public abstract void handlePrintJobErrorEvent(Throwable error);
	
	public abstract PrintService getTestFakePrintService();

	public PrintingStrategy(PrintingManager printingManager) {
		this.report = new ArrayList<String>();
		this.printingManager = printingManager;
	}
	
	protected void scheduleNewPrintingAttempt() {
		this.printingManager.logInfo("Scheduling another printing attempt");
		this.getManager().setRetrying(true);
	}
	
	protected boolean isPrintingAttemptScheduled() {
		return this.getManager().isRetrying();
	}
	
	/**
	 * Defaults to false unless a subclass overrides it.
	 */
	public boolean triggeredRecentWakeUp() {
		return false;
	}
	
	public void resetReport() {
		this.report.clear();
	}
	
	public void reportEvent(String evtDesc) {
		// Inserting at index 0 keeps the latest event at the top of the report.
		this.report.add(0,"- "+TextUtils.getDefaultDateFormat().format(MiscUtils.now())+" "+evtDesc);
	}
	
	protected String enrichErrorMessage(String msg) {
		String result = "Printing error: "+msg.toString();
		// The event block is added only when the report is non-empty. With two events the message
		// is followed by a ">>> Events:" line, the two event lines, and "<<<".
		if (this.report.size()>0)
			result += "\n>>> Events:\n"+TextUtils.stringJoin(this.report,"\n")+"\n<<<";
		return result;
	}
	
	protected PrintService getPrintService() {
		return this.getManager().getPrintService();
	}
	
	protected PrintingManager getManager() {
		return this.printingManager;
	}
	
	public Throwable getLastError() {
		return this.lastError;
	}
	
	/**
	 * Passing null clears the stored error without logging anything.
	 */
	protected void setLastError(Throwable error) {
		this.lastError = error;
		if (error != null)
			this.printingManager.logError(error.toString());
	}
}
