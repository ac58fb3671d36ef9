/*
 * Fetches a device's alert history from the cloud service and returns it as a list of alerts,
 * newest first. queryAlertsSince chains four device calls (details, time zone, metadata, then a
 * property refresh), each started only from the previous one's success, and then picks the alert
 * properties by device kind. A Query holds the shared state: a cursor per property, the alert list
 * and an op counter. queryAlertsPage sends one request per unfinished property, and processAlerts
 * handles each response; after a round's closing response it either starts another round or sorts
 * and reports.
 */
package com.oblatix.smartdevicemanager.ayla;

import com.oblatix.smartdevicemanager.util.OpCounter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AylaAlert implements Comparable<AylaAlert> {
	private static final int MAX_PAGES = 10;
	private static final int ALERTS_PER_PAGE = 100;

	public static final String ALERT_PROP_WATER_FLOW = "flow_monitor_alert";
	public static final String ALERT_PROP_SH_BATTERIES = "replace_batteries_alert";
	public static final String ALERT_PROP_SH_NO_RO_SYSTEM = "no_ro_system_found_alert";
	public static final String ALERT_PROP_SH_REPLACE_MEMBRANE = "replace_membrane_alert";
	public static final String ALERT_PROP_WATER_USE = "excessive_water_use_alert";
	public static final String ALERT_PROP_LOW_SALT = "low_salt_alert";
	public static final String ALERT_PROP_ERROR = "error_code_alert";
	public static final String ALERT_PROP_SH_REPLACE_FILTER = "replace_filter_alert";
	public static final String ALERT_PROP_SERVICE = "service_reminder_alert";
	public static final String ALERT_PROP_WTD = "wtd_alert";

	/**
	 * Order matters because the subList bounds below depend on it. Indices 0 and 1 are only
	 * refreshed. Indices 2 to 7 are the six alert properties used when isSuperHero is false, and 8
	 * to 11 are the four used when it is true.
	 */
	private static final List<String> ALERT_PROPS = Arrays.asList("model_id", "system_type", ALERT_PROP_LOW_SALT,
			ALERT_PROP_WATER_FLOW, ALERT_PROP_WATER_USE, ALERT_PROP_WTD, ALERT_PROP_ERROR, ALERT_PROP_SERVICE,
			ALERT_PROP_SH_BATTERIES, ALERT_PROP_SH_NO_RO_SYSTEM, ALERT_PROP_SH_REPLACE_FILTER, ALERT_PROP_SH_REPLACE_MEMBRANE);


	public static final int LOW_SALT = 0;
	public static final int WATER_FLOW = 1;
	public static final int WATER_USE = 2;
	public static final int ERROR = 3;
	public static final int SERVICE = 4;


	private String prop;
	private DateTime date;

	public DateTime getDate() {
		return date;
	}

	public String getProp() {
		return prop;
	}


	/**
	 * Holds the name of the property that raised the alert and the time of its datapoint, which
	 * processAlerts has already moved into the device time zone.
	 */
	public AylaAlert(String prop, DateTime date) {
		this.prop = prop;
		this.date = date;

	}

	/**
	 * Negated so that a sort puts the newest alert first.
	 */
	@Override
	public int compareTo(AylaAlert another) {
		return -date.compareTo(another.date);
	}


	public static void queryAlerts(AylaDevice device, int amount, final Callback callback) {
		queryAlertsSince(device, null, amount, callback);
	}


	/**
	 * A null since accepts every datapoint; otherwise only datapoints strictly after it count.
	 * amount is a target, not a cap: paging stops once it is reached, but every alert already on
	 * the fetched pages is kept.
	 */
	public static void queryAlertsSince(AylaDevice device, final DateTime since, final int amount, final Callback cb) {

		device.queryDetailsOnce(new AylaDevice.AylaDeviceCallback() {
			@Override
			public void success(AylaDevice device) {

				device.queryTimeZoneOnce(new AylaDevice.AylaDeviceCallback() {
					@Override
					public void success(AylaDevice device) {
						device.queryMetadataOnce(new AylaDevice.AylaDeviceCallback() {
							@Override
							public void success(AylaDevice device) {
								// The refresh must finish before the Query is built, because the
								// Query constructor keeps only the properties that
								// device.getProperty returns.
								device.refreshProperties(ALERT_PROPS.toArray(new String[ALERT_PROPS.size()]), new AylaDevice.AylaDeviceCallback() {
									@Override
									public void success(AylaDevice device) {

										if (device.isSuperHero()) {
											queryAlertsPage(new Query(device, ALERT_PROPS.subList(8, 12), since, amount, cb));
										} else {
											queryAlertsPage(new Query(device, ALERT_PROPS.subList(2, 8), since, amount, cb));
										}
									}
								});
							}
						});

					}
				});

			}
		});
	}

	/**
	 * Each call is one round of paging. The counter is reset, then bumped once per request before
	 * that request is sent, so processAlerts can tell when a round's last response has come back.
	 * A null key asks for the first page; after that, the cursor is the nextPage of the property's
	 * previous result.
	 */
	protected static void queryAlertsPage(final Query query) {

		query.ops.reset();

		for (final Query.PropQuery propQuery : query.queries) {


			if (!propQuery.complete) {
				query.ops.increment();

				String key = propQuery.lastResult != null ? propQuery.lastResult.meta.nextPage : null;

				AylaApi.getDeviceService()
						.datapointsNextPage(propQuery.property.getDsn(),
								propQuery.property.getName(),
								key,
								query.perPage,
								new retrofit.Callback<AylaDatapoint.QueryResult>() {
									@Override
									public void success(AylaDatapoint.QueryResult result, Response response) {
										processAlerts(query, propQuery, result);
									}

									@Override
									public void failure(RetrofitError error) {
										processAlerts(query, propQuery, null);
									}
								});
			}

		}

		query.page++;
		// Reached when no request was sent, because every property is complete or the device had
		// none of them. No response will come to finish the round, so the callback is made here
		// with the alerts as collected so far.
		if (query.ops.count() == 0) {
			if (query.callback != null) {
				query.callback.success(query.alerts);
			}
		}

	}

	/**
	 * A failed request passes null, which marks the property complete, so paging never retries it.
	 * A property is also complete when its page has fewer than 100 datapoints or no nextPage.
	 * Example: a page of 100 datapoints that has a nextPage stays incomplete and is requested
	 * again in the next round.
	 */
	protected static void processAlerts(Query query, Query.PropQuery propQuery, AylaDatapoint.QueryResult result) {
		propQuery.lastResult = result;
		propQuery.complete = (propQuery.lastResult == null || propQuery.lastResult.datapoints.size() < query.perPage
				|| propQuery.lastResult.meta.nextPage == null);


		if (result != null && result.datapoints != null) {

			Collections.sort(result.datapoints);

			// Sorted oldest first, so the walk from the last element starts at the newest. The
			// first datapoint not after since ends paging for this property and skips the rest.
			// isAfter is strict, so a datapoint at exactly since is excluded.
			for (int i = result.datapoints.size() - 1; i >= 0; i--) {
				AylaDatapoint.Wrapped wrapped = result.datapoints.get(i);
				Boolean afterSince = query.since != null ? wrapped.datapoint.getCreatedAt().isAfter(query.since) : true;
				if (!afterSince) {
					propQuery.complete = true;
					break;
				}

				// Only datapoints with value 1 become alerts; all other values are skipped.
				if (wrapped.datapoint.getValue().intValue() == 1) {
					DateTime date = wrapped.datapoint.getCreatedAt().withZone(query.device.getTimeZone());
					query.alerts.add(new AylaAlert(propQuery.property.getName(), date));

				}

			}
		}


		// Runs only when decrement returns true, which paired with the per-request increment lets
		// a single response continue or finish the query. Example: with amount 20 and 7 alerts
		// after round 1, round 2 is queried; with 25 alerts, or after 10 rounds, the list is
		// sorted newest first and delivered.
		if (query.ops.decrement()) {
			if (query.alerts.size() < query.maxAlerts && query.page < MAX_PAGES) {
				queryAlertsPage(query);
			} else {
				Collections.sort(query.alerts, new Comparator<AylaAlert>() {
					@Override
					public int compare(AylaAlert lhs, AylaAlert rhs) {
						return -lhs.date.compareTo(rhs.date);
					}
				});
				if (query.callback != null) {
					query.callback.success(query.alerts);
				}
			}
		}

	}

	private static class Query {
		public List<PropQuery> queries = new ArrayList<>();
		public List<AylaAlert> alerts = new ArrayList<>();
		public OpCounter ops = new OpCounter();
		public int perPage = ALERTS_PER_PAGE;
		public int maxPages = MAX_PAGES;
		public int page = 0;
		public AylaDevice device;
		public int maxAlerts;
		public Callback callback;
		public DateTime since;

		public Query(AylaDevice device, List<String> props, DateTime since, int maxAlerts, Callback callback) {
			this.device = device;
			this.maxAlerts = maxAlerts;
			this.callback = callback;
			this.since = since;


			for (String prop : props) {
				AylaProperty property = device.getProperty(prop);
				if (property != null) {
					queries.add(new PropQuery(property));
				}
			}

		}

		/**
		 * Paging state for one property: complete stops further requests, and lastResult keeps the
		 * previous page so its nextPage can serve as the cursor.
		 */
		private static class PropQuery {
			public AylaProperty property;
			public boolean complete;
			public AylaDatapoint.QueryResult lastResult;

			public PropQuery(AylaProperty property) {
				this.property = property;
				this.complete = false;
			}
		}
	}


	public interface Callback {
		public void success(List<AylaAlert> alerts);

	}

}
