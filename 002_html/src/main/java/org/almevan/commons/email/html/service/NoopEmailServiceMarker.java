/*
 * Empty abstract class whose package is used as a component-scan base.
 */
package org.almevan.commons.email.html.service;

public abstract class NoopEmailServiceMarker {
}
