/*
 * A PrintingStrategy whose event handlers all do nothing, so printing proceeds with no setup,
 * cleanup, retry or error handling added by the strategy. It only passes the manager to the base
 * class and offers no test print service.
 */
package com.valvivan.application.image.printer;

import com.valvivan.application.error.StandardError;

import javax.print.PrintService;
import javax.print.event.PrintJobEvent;
import javax.print.event.PrintJobListener;

public class DefaultPrintingStrategy extends PrintingStrategy {

	public DefaultPrintingStrategy(PrintingManager printingManager) {
		super(printingManager);
	}

	@Override
	public void handleEnvironmentSetupEvent() {
		
	}

	@Override
	public void handleEnvironmentCleanupEvent() {
		
	}

	@Override
	public void handlePrintjobStartEvent() throws StandardError {
	}
	
	@Override
	public void handlePrintJobNoMoreEvents(PrintJobListener printJobListener,PrintJobEvent printJobEvent) {
	}
	
	@Override
	public void handlePrintingInitializationEvent() {

	}
	
	@Override
	public void handlePrintJobErrorEvent(Throwable t) {
	}
	
	@Override
	public void handlePrintingTerminationEvent() {
		
	}
	
	@Override
	public void handlePrintJobStopEvent() throws StandardError {
	}
	
	@Override
	public PrintService getTestFakePrintService() {
		// Returns null, so this strategy supplies no test print service.
		return null;
	}
}
