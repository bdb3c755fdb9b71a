/*
 * Stand-in for Eclipse CDT's DSF event handler annotation (org.eclipse.cdt.dsf.service.DsfServiceEventHandler); CDT is
 * not on any reachable registry. DsfSession.dispatchEvent calls each public method so marked whose one parameter
 * accepts the event.
 */
package org.eclipse.cdt.dsf.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DsfServiceEventHandler {
}
