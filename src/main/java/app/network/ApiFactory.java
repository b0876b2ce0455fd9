/*
 * Builds Retrofit service proxies that share one OkHttpClient and one Gson, both configured in the
 * static initializer, which runs before any createService call. createService can reroute the base
 * URL through a system property. It then stacks the RxJava call adapter and two response
 * converters over the shared client.
 */
package app.network;

import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.api.serializer.ApiRegionDeserializer;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {
	private static OkHttpClient httpClient;
	private static Gson gson;
	private static HttpLoggingInterceptor loggingInterceptor =
			new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);

	static {
		// OkHttp runs application interceptors in the order they are added, so the logger records
		// each request as RequestInterceptor passes it on.
		httpClient = new OkHttpClient.Builder()
				.addInterceptor(new RequestInterceptor())
				.addInterceptor(loggingInterceptor)
				.readTimeout(30, TimeUnit.SECONDS)
				.connectTimeout(30, TimeUnit.SECONDS)
				.build();

		gson = new com.google.gson.GsonBuilder()
				.registerTypeAdapter(ApiRegion.class, new ApiRegionDeserializer())
				.serializeNulls()
				.create();
	}

	public static <S> S createService(Class<S> serviceClass, String baseUrl) {
		// The setting corq.api.url points every region at one server, under a path named by the region's host.
		String localUrl = System.getProperty("corq.api.url");
		if (localUrl != null) {
			// The parts are joined by plain concatenation: property "P/" with host "h" gives
			// "P/h/", so the property needs its own trailing slash.
			baseUrl = localUrl + HttpUrl.get(baseUrl).host() + "/";
		}
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(new EmptyBodyConverterFactory())
				.addConverterFactory(GsonConverterFactory.create(gson))
				.client(httpClient)
				.build();

		return retrofit.create(serviceClass);
	}
}
