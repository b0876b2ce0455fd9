package app.network;

import com.telbelio.corq.api.ApiRegion;
import com.telbelio.corq.api.serializer.ApiRegionDeserializer;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.x_2;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiFactory {
	private static x_2 httpClient;
	private static Gson gson;
	/**
	 * BASIC logs request and response lines only, without headers or bodies.
	 */
	private static HttpLoggingInterceptor loggingInterceptor =
			new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC);

	static {
		// RequestInterceptor is added first, so the logger sees the request after its changes.
		httpClient = new x_2.b_2()
				.a(new RequestInterceptor())
				.a(loggingInterceptor)
				.h(30, TimeUnit.SECONDS)
				.d(30, TimeUnit.SECONDS)
				.b();

		gson = new com.google.gson.d_2()
				.c(ApiRegion.class, new ApiRegionDeserializer())
				.d()
				.b();
	}

	public static <S> S createService(Class<S> serviceClass, String baseUrl) {
		// EmptyBodyConverterFactory must come before Gson, because Retrofit uses the first factory
		// that returns a converter.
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
