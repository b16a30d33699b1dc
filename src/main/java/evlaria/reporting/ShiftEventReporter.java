/*
 * Sends analytics reports when a shift starts or ends, at most once in a row per shift id for each
 * kind. Each callback first checks the id and the optional EventReporter. It then asks
 * createReportBuilders for one builder per reporting scope enabled in the current configuration,
 * each filled with a fresh snapshot of activity, car Bluetooth, battery, network and home state.
 * All built reports go to the reporter in a single call. Nothing is sent until setEventReporter
 * supplies a reporter.
 */
package evlaria.reporting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.NetworkStateProvider;
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.models.Home;
import evlaria.models.Merchant;
import evlaria.models.configuration.AnalyticsReportingMode;
import evlaria.models.configuration.AnalyticsReportingMode.ReportType;
import evlaria.providers.BatteryStateProvider;
import evlaria.providers.ConfigProvider;
import evlaria.providers.UserStatusProvider;
import evlaria.shift.Shift;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ShiftEventReporter {

	public static final String EVENT_NAME_SHIFT_START = "Shift Start";
	public static final String EVENT_NAME_SHIFT_END = "Shift End";
	@NonNull
	public final CarHandsFreeConnectionDataProvider carBtStateProvider;
	@NonNull
	public final BatteryStateProvider batteryStateProvider;
	@NonNull
	public final NetworkStateProvider networkStateProvider;
	@NonNull
	public final HomeBaseGeofenceManager homeGeofenceManager;
	@NonNull
	public UserStatusProvider userStatusProvider;
	@NonNull
	public final ConfigProvider configProvider;
	@Nullable
	public EventReporter eventReporter;
	/**
	 * Last shift ids reported for start and end. Both start at 0, so a shift whose id is 0 is
	 * skipped on its first call.
	 */
	public long startedShiftId;
	public long endedShiftId;

	public ShiftEventReporter(@NonNull CarHandsFreeConnectionDataProvider carBtStateProvider,
			@NonNull BatteryStateProvider batteryStateProvider,
			@NonNull NetworkStateProvider networkStateProvider,
			@NonNull HomeBaseGeofenceManager homeGeofenceManager,
			@NonNull UserStatusProvider userStatusProvider,
			@NonNull ConfigProvider configProvider) {
		this.carBtStateProvider = carBtStateProvider;
		this.batteryStateProvider = batteryStateProvider;
		this.networkStateProvider = networkStateProvider;
		this.homeGeofenceManager = homeGeofenceManager;
		this.userStatusProvider = userStatusProvider;
		this.configProvider = configProvider;
	}

	public void onShiftStarted(@NonNull Shift shift) {
		// A repeated start for the same shift is dropped, but only the most recent id is
		// remembered, so shift A, then B, then A again reports A twice.
		if (startedShiftId == shift.getId()) {
			return;
		}
		if (eventReporter == null) {
			return;
		}
		// The id is recorded before the builders are checked, so a start that produced no reports
		// because reporting was off is not sent later either. A missing reporter, by contrast,
		// leaves the id unrecorded, so a later call can still report it.
		startedShiftId = shift.getId();
		Collection<EventReport.Builder> eventReportBuilders = createReportBuilders(EVENT_NAME_SHIFT_START);
		if (eventReportBuilders.isEmpty()) {
			return;
		}
		List<EventReport> eventReportList = new LinkedList<>();
		for (EventReport.Builder eventReportBuilder : eventReportBuilders) {
			eventReportList.add(eventReportBuilder.build());
		}
		eventReporter.report(eventReportList);
	}

	public void onShiftEnded(@NonNull Shift shift) {
		if (endedShiftId == shift.getId()) {
			return;
		}
		if (eventReporter == null) {
			return;
		}
		endedShiftId = shift.getId();
		Collection<EventReport.Builder> eventReportBuilders = createReportBuilders(EVENT_NAME_SHIFT_END);
		if (eventReportBuilders.isEmpty()) {
			return;
		}
		// The duration is treated as milliseconds and converted to hours as a float, for example
		// 9,000,000 gives 2.5. The same value is added to every scoped report.
		long duration = shift.getDuration();
		List<EventReport> eventReportList = new LinkedList<>();
		for (EventReport.Builder eventReportBuilder : eventReportBuilders) {
			eventReportBuilder.put("Duration In Hours", ((float) duration) / 1000 / 60 / 60);
			eventReportList.add(eventReportBuilder.build());
		}
		eventReporter.report(eventReportList);
	}

	@NonNull
	public Collection<EventReport.Builder> createReportBuilders(@NonNull String baseEventName) {
		List<EventReport.Builder> eventReportBuilders = new LinkedList<>();
		AnalyticsReportingMode analyticsReportingMode = configProvider.getConfiguration().getAnalyticsReportingMode();
		if (analyticsReportingMode.reportingEnabled()) {
			if (analyticsReportingMode.shouldReport(ReportType.GLOBAL_AGGREGATION)) {
				eventReportBuilders.add(newEventReportBuilder(baseEventName));
			}
			if (analyticsReportingMode.shouldReport(ReportType.BY_MERCHANT)) {
				Merchant merchant = configProvider.getConfiguration().getMerchant();
				if (merchant != null) {
					eventReportBuilders.add(newEventReportBuilder(baseEventName + " Merchant [" + merchant.getId() + "]"));
				}
			}
			if (analyticsReportingMode.shouldReport(ReportType.BY_TEAM)) {
				List<Home> teams = configProvider.getConfiguration().getHomeList();
				if (!teams.isEmpty()) {
					for (Home team : teams) {
						eventReportBuilders.add(newEventReportBuilder(baseEventName + " Team [" + team.getId() + "]"));
					}
				}
			}
		}
		return eventReportBuilders;
	}

	@NonNull
	public EventReport.Builder newEventReportBuilder(@NonNull String eventName) {
		EventReport.Builder eventReportBuilder = new EventReport.Builder(
				eventName,
				userStatusProvider.getCurrentUserActivity(),
				carBtStateProvider.getCarBTConnectionState(),
				batteryStateProvider.getBatteryState().getLevel(),
				batteryStateProvider.getBatteryState().getChargingState(),
				networkStateProvider.getCurrentNetworkState());
		eventReportBuilder.put("Home State", homeGeofenceManager.getHomeState().name());
		return eventReportBuilder;
	}

	public void setEventReporter(@Nullable EventReporter eventReporter) {
		this.eventReporter = eventReporter;
	}
}
