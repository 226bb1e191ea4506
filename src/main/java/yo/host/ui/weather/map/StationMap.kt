/*
 * Lists weather stations near a location and returns the tapped one as this activity's result.
 * StationListController loads the stations from the intent's extras. When it reports DONE, the
 * stations become the value of items, which WeatherItemAdapter watches and redraws. A tap either
 * explains the full version or sets "station_id" and finishes. The controller and items are
 * disposed together in doDestroy.
 */
package yo.host.ui.weather.map

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import main.core.ui.BaseActivity
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.locale.Translator
import yo.app.R
import yo.host.Host
import yo.host.ui.landscape.common.model.StationLoadingStatus
import yo.host.ui.weather.StationItem
import yo.host.ui.weather.StationListController
import yo.host.ui.weather.WeatherItemAdapter
import yo.host.ui.weather.WeatherListItem

/**
 * Stand-in for the station map: the map belongs to a maps service that can't be had here, so this
 * screen lists the stations near its arguments, and a tap returns that station's "station_id".
 */
class StationMap : BaseActivity(Host.geti().hostContext) {
    private lateinit var controller: StationListController
    /**
     * Starts empty, so the list shows no rows until loading is done.
     */
    private val items = ObservableValue<List<WeatherListItem>>(emptyList())

    override fun doCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.current_weather_settings_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = Translator.translate("Map")

        val adapter = WeatherItemAdapter()
        val list = findViewById<RecyclerView>(R.id.list)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        adapter.setItems(items)
        // Every row is cast to StationItem, so items must only ever hold stations.
        adapter.onItemSelected = { position ->
            val station = items.value[position] as StationItem
            // Without the full version a premium station only shows why, as the station list does.
            if (station.isPremium && !Host.geti().model.licenseManager.isUnlimited) {
                AlertDialog.Builder(this)
                    .setMessage(Translator.translate("This weather station is available in the full version."))
                    .setPositiveButton(Translator.translate("OK"), null)
                    .show()
            } else {
                // The caller reads the picked station from the result's "station_id" extra.
                setResult(RESULT_OK, Intent().putExtra("station_id", station.id))
                finish()
            }
        }
        // The extras must be present, as built by createArguments; an intent without them throws
        // here.
        controller = StationListController(intent.extras!!)
        controller.setOnLoadingStatusChange { status ->
            if (status == StationLoadingStatus.DONE) items.value = ArrayList(controller.stations!!)
        }
        // Loading starts only after the status listener is set, so a DONE reported during load is
        // not missed.
        controller.load()
    }

    override fun doDestroy() {
        controller.dispose()
        items.dispose()
    }

    companion object {
        /**
         * Builds the extras StationListController reads: the point to search around and the id of
         * the location the search is for.
         */
        fun createArguments(lat: Double, lon: Double, locationId: String): Bundle {
            val args = Bundle()
            args.putDouble(StationListController.EXTRA_LATITUDE, lat)
            args.putDouble(StationListController.EXTRA_LONGITUDE, lon)
            args.putString(StationListController.EXTRA_LOCATION_ID, locationId)
            return args
        }
    }
}
