/*
 * Models an account on the Ayla cloud service. It holds profile fields that Gson fills from JSON,
 * a map of metadata entries keyed by name, and a static current user. Login goes through AylaAuth,
 * makes a new instance holding only the email, and fills it through queryAttributes. Metadata
 * accessors edit only the local map; queryMetadata replaces the map from the server and
 * flushMetadata sends it back. Every AylaUserCallback query reports through success, even after a
 * network failure.
 */
package com.oblatix.smartdevicemanager.ayla;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AylaUser
{

	/*
	* Meta Keys
	* */
	private static final String META_ADDRESS2 = "address2";
	private static final String META_DEALER_ID = "dealerId";
	private static final String META_POSTAL_CODE = "postalCode";
	private static final String META_SUPPORT_EMAIL = "supportEmailAddress";
	private static final String META_CONTACT_LANG = "contactLanguage";

	/**
	 * Result of an account creation; Gson maps the numeric status strings in the JSON to the enum,
	 * so "2" becomes EmailInvalid.
	 */
	public static class CreateResult
	{
		public enum Status
		{
			@SerializedName ("0")
			Success,
			@SerializedName ("1")
			EmailExists,
			@SerializedName ("2")
			EmailInvalid,
			@SerializedName ("3")
			PasswordInvalid,
			@SerializedName ("4")
			UnknownError
		}

		public Status status;
		public AylaUser user;
	}

	/**
	 * Pairs a profile with its password for an account creation request.
	 */
	public static class Create
	{
		public AylaUser user;
		public String password;

		public Create()
		{
		}

		public Create(AylaUser user, String password)
		{
			this.user = user;
			this.password = password;
		}
	}

	private Integer id;
	private String uuid;
	private String email;
	/**
	 * SerializedName maps JSON names to fields, such as "firstname" to firstName and "street" to
	 * address1.
	 */
	@SerializedName ("firstname")
	private String firstName;
	@SerializedName ("lastname")
	private String lastName;
	private String company;
	private String phone;
	private String phoneCountryCode;
	@SerializedName ("street")
	private String address1;
	private String city;
	private String state;
	private String zip;
	private String country;

	/**
	 * Starts empty, so getFirstDsn returns "" until devices are added to the list that getDevices
	 * returns.
	 */
	private ArrayList<AylaDevice>  devices = new ArrayList<AylaDevice>();
	/**
	 * Stays null until queryMetadata succeeds or a setter first creates it; until then the getters
	 * return their defaults.
	 */
	private Map<String, AylaDatum> metadata;

	public AylaUser()
	{

	}

	public AylaUser(String email)
	{
		this.email = email;
	}

	public Integer getId()
	{
		return id;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getEmail()
	{
		return email;
	}

	/**
	 * Text getters here return "" in place of null, while getId, getUuid and getEmail return the
	 * raw field, which may be null.
	 */
	public String getFirstName()
	{
		return firstName == null ? "" : firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName == null ? "" : lastName;
	}

	public void setLastname(String lastName)
	{
		this.lastName = lastName;
	}

	public String getCompany()
	{
		return company == null ? "" : company;
	}

	public String getPhone()
	{
		return phone == null ? "" : phone;
	}

	public String getPhoneCountryCode()
	{
		return phoneCountryCode == null ? "" : phoneCountryCode;
	}

	/**
	 * Adds the country code and a space only when the code is non-empty: code "44" and phone "123"
	 * give "44 123", and an empty code gives "123".
	 */
	public String getPhonePlusCountryCode()
	{
		if (phoneCountryCode == null || phoneCountryCode.length() <= 0)
		{
			return getPhone();
		}

		return String.format("%s %s", phoneCountryCode, getPhone());
	}

	public String getAddress1()
	{
		return address1 == null ? "" : address1;
	}

	public void setAddress1(String value)
	{
		address1 = value;
	}

	public String getCity()
	{
		return city == null ? "" : city;
	}

	public void setCity(String value)
	{
		city = value;
	}

	public String getState()
	{
		return state == null ? "" : state;
	}

	public void setState(String value)
	{
		state = value;
	}

	public String getZip()
	{
		return zip == null ? "" : zip;
	}

	public void setZip(String value)
	{
		zip = value;
	}

	public String getCountry()
	{
		return country == null ? "" : country;
	}

	public void setCountry(String value)
	{
		country = value;
	}

	public ArrayList<AylaDevice> getDevices()
	{
		return devices;
	}

	/**
	 * A missing part still leaves the separating space: first name "Ann" and no last name give
	 * "Ann ".
	 */
	public String getFullName()
	{
		return String.format("%s %s", getFirstName(), getLastName());
	}

	public String getFirstDsn()
	{
		return this.devices != null && this.devices.size() > 0 ? this.devices.get(0).getDsn() : "";
	}

	public String getDealershipName()
	{
		return getCompany();
	}

	public boolean hasCity()
	{
		return city != null && city.length() > 0;
	}

	public boolean hasState()
	{
		return state != null && state.length() > 0;
	}

	/**
	 * Looks up a string resource named after the stored code, so "US" gives country_US;
	 * getIdentifier returns 0 when no such resource exists, and the method then returns "".
	 */
	public String getLocalizedCountry(Context con)
	{
		if (con == null || country == null || country.length() <= 0)
		{
			return "";
		}

		int resId = con.getResources().getIdentifier(String.format("country_%s", country), "string", con.getPackageName());

		return resId > 0 ? con.getString(resId) : "";
	}

	public interface AylaUserCallback
	{
		void success(AylaUser user);
	}

	/**
	 * Refreshes the profile from the server only for an admin session or the logged-in user's own
	 * account; otherwise the callback gets this instance unchanged. Needs a current AylaAuth,
	 * whose email is compared case-insensitively.
	 */
	public void queryAttributes(AylaUserCallback cb)
	{
		final AylaUser self = this;

		boolean currentUser = AylaAuth.getCurrent().getEmail().equalsIgnoreCase(email);

		if (AylaAuth.getCurrent().isAdmin() || currentUser)
		{
			// The email is sent only when querying someone other than the logged-in user; for the
			// user's own account null is passed.
			AylaApi.getUserService().attributes(!currentUser ? email : null, new Callback<AylaUser>()
			{
				@Override
				public void success(AylaUser aylaUser, Response response)
				{
					// Only non-null response fields overwrite local ones, so a partial reply keeps
					// the earlier values of every field it lacks.
					self.id = aylaUser.id != null ? aylaUser.id : self.id;
					self.uuid = aylaUser.uuid != null ? aylaUser.uuid : self.uuid;
					self.email = aylaUser.email != null ? aylaUser.email : self.email;
					self.firstName = aylaUser.firstName != null ? aylaUser.firstName : self.firstName;
					self.lastName = aylaUser.lastName != null ? aylaUser.lastName : self.lastName;
					self.company = aylaUser.company != null ? aylaUser.company : self.company;
					self.phone = aylaUser.phone != null ? aylaUser.phone : self.phone;
					self.phoneCountryCode = aylaUser.phoneCountryCode != null ? aylaUser.phoneCountryCode : self.phoneCountryCode;
					self.address1 = aylaUser.address1 != null ? aylaUser.address1 : self.address1;
					self.city = aylaUser.city != null ? aylaUser.city : self.city;
					self.state = aylaUser.state != null ? aylaUser.state : self.state;
					self.zip = aylaUser.zip != null ? aylaUser.zip : self.zip;
					self.country = aylaUser.country != null ? aylaUser.country : self.country;
					self.company = aylaUser.company != null ? aylaUser.company : self.company;

					if (cb != null)
					{
						cb.success(self);
					}
				}

				@Override
				public void failure(RetrofitError error)
				{
					// The failure is logged and still reported through success with the unchanged
					// instance, so callers cannot tell it apart from a refresh.
					Log.d("AylaUser", error.getMessage(), error.getCause());

					if (cb != null)
					{
						cb.success(self);
					}
				}
			});
		}
		else if (cb != null)
		{
			cb.success(self);
		}
	}

	public String getAddress2()
	{
		return getMetadataValueWithKey(META_ADDRESS2, "");
	}

	public void setAddress2(String value)
	{
		setMetadataValueWithKey(META_ADDRESS2, value);
	}

	public String getDealerId()
	{
		AylaAuth auth = AylaAuth.getCurrent();

		// Without a stored dealerId, the default is the session's dealer id, or null when there is
		// no session.
		return getMetadataValueWithKey(META_DEALER_ID, auth != null ? auth.getDealerId() : null);
	}

	public void setDealerId(String value)
	{
		setMetadataValueWithKey(META_DEALER_ID, value);
	}

	public String getPostalCode()
	{
		return getMetadataValueWithKey(META_POSTAL_CODE, "");
	}

	public void setPostalCode(String value)
	{
		setMetadataValueWithKey(META_POSTAL_CODE, value);
	}

	public String getSupportEmail()
	{
		return getMetadataValueWithKey(META_SUPPORT_EMAIL, "");
	}

	public void setSupportEmail(String value)
	{
		setMetadataValueWithKey(META_SUPPORT_EMAIL, value);
	}

	public String getContactLanguage()
	{
		return getMetadataValueWithKey(META_CONTACT_LANG, "en");
	}

	public void setContactLanguage(String value)
	{
		setMetadataValueWithKey(META_CONTACT_LANG, value);
	}

	/**
	 * The default applies only when the map is absent or lacks the key; a datum that exists has
	 * its value returned as it is.
	 */
	public String getMetadataValueWithKey(String key, String def)
	{
		AylaDatum datum = null;

		if (metadata != null)
		{
			datum = metadata.get(key);
		}

		return datum != null ? datum.getValue() : def;
	}

	/**
	 * Edits stay local until flushMetadata. The map is created on first use, and a datum that
	 * exists is updated in place, null values included.
	 */
	public void setMetadataValueWithKey(String key, String value)
	{
		AylaDatum datum = null;

		if (metadata != null)
		{
			datum = metadata.get(key);
		}
		else
		{
			metadata = new HashMap<String, AylaDatum>();
		}

		if (datum == null)
		{
			if (value != null) // Do NOT create a datum with a null value
			{
				datum = new AylaDatum(key, value);

				metadata.put(key, datum);
			}
		}
		else
		{
			datum.setValue(value);
		}
	}

	/**
	 * Rebuilds the map from the server's list, dropping local edits not yet flushed; a repeated
	 * key keeps its last entry. On failure the map is kept and the callback still gets this
	 * instance.
	 */
	public void queryMetadata(final AylaUserCallback cb)
	{
		final AylaUser self = this;

		AylaApi.getUserService().metadata(email, new Callback<List<AylaDatum.Wrapped>>()
		{
			@Override
			public void success(List<AylaDatum.Wrapped> wrappedList, Response response)
			{
				metadata = new HashMap<String, AylaDatum>();

				for (AylaDatum.Wrapped wrapped : wrappedList)
				{
					metadata.put(wrapped.datum.getKey(), wrapped.datum);
				}

				if (cb != null) cb.success(self);
			}

			@Override
			public void failure(RetrofitError error)
			{
				if (cb != null) cb.success(self);
			}
		});
	}

	/**
	 * Sends the whole map, which may be null, for the stored email; on success each returned datum
	 * replaces the local entry with the same key.
	 */
	public void flushMetadata(final AylaUserCallback cb)
	{
		final AylaUser self = this;

		AylaApi.getWifiService().flushMetadata(email, metadata, new Callback<List<AylaDatum>>()
		{
			@Override
			public void success(List<AylaDatum> datums, Response response)
			{
				// If the map is null when the reply arrives, the returned datums are not kept.
				if (metadata != null)
				{
					for (AylaDatum datum : datums)
					{
						metadata.put(datum.getKey(), datum);
					}
				}

				if (cb != null)
				{
					cb.success(self);
				}
			}

			@Override
			public void failure(RetrofitError error)
			{
				// On failure the callback gets null, so nothing unsaved passes for stored.
				if (cb != null)
				{
					cb.success(null);
				}
			}
		});
	}

	public interface AylaUserLoginCallback
	{
		void confirm();

		void invalid();

		void success(AylaUser user);

		void failure();
	}

	/**
	 * Set at login and cleared by logout; null while no one is logged in.
	 */
	private static AylaUser current;

	public static AylaUser getCurrent()
	{
		return current;
	}

	public static void logout()
	{
		current = null;
		AylaAuth.logout();
	}

	public static void login(final String email, String password, final AylaUserLoginCallback cb)
	{
		AylaAuth.login(email, password, new AylaAuth.LoginCallback()
		{
			@Override
			public void success(AylaAuth auth)
			{
				// The new user becomes current at once and holds only the email until
				// queryAttributes fills in the rest.
				current = new AylaUser();
				current.email = email;

				current.queryAttributes(new AylaUserCallback()
				{
					@Override
					public void success(AylaUser user)
					{
						// queryAttributes reports failure through success too, so an accepted
						// login always reaches cb.success, possibly with only the email set.
						if (cb != null)
						{
							cb.success(user);
						}
					}
				});
			}

			@Override
			public void invalid()
			{
				if (cb != null)
				{
					cb.invalid();
				}
			}

			@Override
			public void confirm()
			{
				if (cb != null) // user needs to confirm account
				{
					cb.confirm();
				}
			}
		});
	}

	public interface AylaSignUpCallback
	{
		void success(AylaUser user);

		void failure(Integer error_code);
	}

	private AylaUser dealer;

	public AylaUser getDealer()
	{
		return dealer;
	}

	/**
	 * On success the result is kept as dealer; on failure the callback gets null while any earlier
	 * dealer stays stored.
	 */
	public void queryDealer(final AylaUserCallback cb)
	{
		AylaApi.getWifiService().queryDealer(getEmail(), new Callback<AylaUser>()
		{
			@Override
			public void success(AylaUser aylaUser, Response response)
			{
				dealer = aylaUser;

				if (cb != null) cb.success(dealer);
			}

			@Override
			public void failure(RetrofitError error)
			{
				if (cb != null) cb.success(null);
			}
		});
	}
}
