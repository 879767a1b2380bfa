/*
 * Current weather for one place, with warnings, forecast days and detail rows saved as child rows
 * that carry its row id in weatherDataId. Saving stores the parent first, then the children;
 * reading queries them back by that id; deleting removes those held in the lists. It implements
 * Parcelable by writing itself as one JSON string and reading it back, so only @Expose fields
 * cross a parcel. The child lists do cross, but the forecast rows' _id and weatherDataId are not
 * exposed and are lost.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.DatabaseCompartment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class WeatherData extends BaseBrickViewData
		implements INetworkSupplied, Parcelable, IComplexDataStructure
{
	public static final String	PATH					= "weatherdata";

	public static final Uri		CONTENT_URI				= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.symetia.operator.content.weather";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.symetia.operator.content.weather";

	/**
	 * Selection text matching rows whose isShownInPanel column is null or 1; it has no
	 * placeholder, so it takes no arguments.
	 */
	public static final String	BRICK_SELECT			= "(isShownInPanel is null or isShownInPanel == 1) ";

	public static final String		DEFAULT_SORT			= "itemOrder COLLATE NOCASE ASC";

	@Expose
	public String					name;

	@Expose
	@SerializedName( "timeUtc" )
	public String					timeUTC;

	@Expose
	public String					timeLocal;

	@Expose
	@SerializedName( "rh" )
	public int						humidity;

	@Expose
	public double					tempC;

	@Expose
	@SerializedName( "pressure_qnh_hpa" )
	public String					pressureQNHHPA;

	@Expose
	@SerializedName( "windSpeedKph" )
	public int						windSpeedKPH;

	@Expose
	public int						windSpeedKnt;
	
	@Expose
	@SerializedName( "windGustKph" )
	public int						windGustKPH;
	
	@Expose
	public int						windGustKnt;

	@Expose
	public int						windDirDegrees;

	@Expose
	public String					windDirCompass;

	@Expose
	public double					dpC; // DewPoint, in degrees celsius

	@Expose
	public double					feelsLikeC;

	@Expose
	@SerializedName( "rainfallmm" )
	public double					rainfallMM;

	@Expose
	public String					state;

	@Expose
	public String					radar;

	@Expose
	public String					postcode;

	@Ignore
	@Expose
	public ArrayList<WeatherWarning>	warnings;

	@Ignore
	@Expose
	public ArrayList<WeatherDetails>	details;

	@Ignore
	@Expose
	public ArrayList<WeatherForecast>	forecast;

	public WeatherData()
	{
	}

	public static Uri buildAnnouncementUri( String id )
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath( id )
				.build();
	}

	public static Uri buildBlockUri( String id )
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath( id )
				.build();
	}

	@Override
	public void doPostSaveProcessing(final DatabaseCompartment session, long hostId)
	{
		// Each child row stores its parent's row id as weatherDataId.
		_id = Long.valueOf(hostId);

		// warnings, forecast and details must all be non-null. Each child gets its weatherDataId
		// before put, so the link is written with the row.
		for( WeatherWarning warning : warnings )
		{
			warning.weatherDataId = hostId;
			session.put( warning );
		}

		for( WeatherForecast dayForecast : forecast )
		{
			dayForecast.weatherDataId = hostId;
			session.put( dayForecast );
		}

		for( WeatherDetails detail : details )
		{
			detail.weatherDataId = hostId;
			session.put( detail );
		}
	}

	@Override
	public void doPreDeleteProcessing(final DatabaseCompartment session, long hostId)
	{
		// All three child lists must be non-null. Each child is passed to session.delete.
		for( WeatherWarning warning : warnings )
		{
			session.delete( warning );
		}

		for( WeatherForecast dayForecast : forecast )
		{
			session.delete( dayForecast );
		}

		for( WeatherDetails detail : details )
		{
			session.delete( detail );
		}
	}

	@Override
	public void doPostReadProcessing(final DatabaseCompartment session)
	{
		// The children are read back by weatherDataId = _id, in the order they were stored.
		warnings = new ArrayList<WeatherWarning>( session.query( WeatherWarning.class )
				.withSelection( "weatherDataId = ?", _id.toString() ).list() );

		forecast = new ArrayList<WeatherForecast>( session.query( WeatherForecast.class )
				.withSelection( "weatherDataId = ?", _id.toString() ).list() );

		// WeatherDetails.BRICK_SELECT is "weatherDataId = ?", the same filter as the two queries
		// above.
		details = new ArrayList<WeatherDetails>( session.query( WeatherDetails.class )
				.withSelection( WeatherDetails.BRICK_SELECT, _id.toString() ).list() );
	}

	@Override
	public int describeContents()
	{
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel( Parcel parcel, int flags )
	{
		// Only @Expose fields go through the round trip; both Gsons skip everything else.
		parcel.writeString( new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson( this ) );
	}

	/**
	 * createFromParcel must read exactly the one string that writeToParcel wrote; a new Gson with
	 * the same Expose-only rule is built on each call.
	 */
	public static Parcelable.Creator<WeatherData> CREATOR = new WeatherData.Creator();

	private static class Creator implements Parcelable.Creator<WeatherData>
	{
		@Override
		public final WeatherData createFromParcel( Parcel parcel )
		{
			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			return gson.fromJson( parcel.readString(), WeatherData.class );
		}

		@Override
		public final WeatherData[] newArray( int size )
		{
			return new WeatherData[size];
		}
	}
}
