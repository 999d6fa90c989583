/*
 * Stand-in for the platform's application model: an application, as listeners receive it.
 */
package com.bje.cp.app.appmodel;

public interface ApplicationService {
}
