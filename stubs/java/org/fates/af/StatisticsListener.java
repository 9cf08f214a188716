/* Stand-in for the attribution SDK's statistics listener (see AppsFlyerMain). */
package org.fates.af;

public interface StatisticsListener {
}
