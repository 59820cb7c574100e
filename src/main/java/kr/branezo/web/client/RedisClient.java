/*
 * Sets up a RedisTemplate for string keys and JSON values of one type over its own Lettuce
 * connection. It can also run a callback for each item of a list inside one pipeline. The
 * constructor builds and starts the connection factory, sets the serializers, then initializes the
 * template. After that, executePipelined walks the list until a RedisConn call returns false.
 */
package kr.branezo.web.client;

import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;

public class RedisClient<V> extends RedisTemplate<String, V> {

	public RedisClient(String host, int port, int database, String password, Class<V> type) {
		this(host, port, database, password, false, type);
	}
	
	public RedisClient(String host, int port, int database, String password, boolean enableTransactionSupport, Class<V> type) {
		LettuceConnectionFactory factory 	= new LettuceConnectionFactory();
		factory.setHostName(host);
		factory.setPort(port);
		factory.setDatabase(database);
		factory.setPassword(password);
		// The factory is created here rather than by a container, so it is initialized by hand
		// before the template uses it.
		factory.afterPropertiesSet();
		
		setConnectionFactory(factory);
		setKeySerializer(getStringSerializer());
		
		// One JSON serializer bound to the given type serves both plain values and hash values.
		@SuppressWarnings({"rawtypes", "unchecked"})
		Jackson2JsonRedisSerializer serializer = new Jackson2JsonRedisSerializer(type);
		
		setValueSerializer(serializer);
		setHashKeySerializer(getStringSerializer());
		
		setHashValueSerializer(serializer);
		setEnableTransactionSupport(enableTransactionSupport);
		afterPropertiesSet();
	}
	
	 public interface RedisConn<T> {
		 public boolean apply(RedisConnection conn, T data);
	 }
	
	/**
	 * Commands the callback issues are queued and sent together, and the returned list holds their
	 * replies, decoded with the serializers set above. A false from func ends the loop, but
	 * commands already queued are still sent. The callback returns null as RedisTemplate
	 * pipelining requires.
	 */
	public <T> List<Object> executePipelined(final List<T> list, final RedisConn<T> func) {
		return executePipelined(new RedisCallback<Object>() {
			@Override
			public Object doInRedis(RedisConnection connection) throws DataAccessException {
				for (T v : list) {
					if (!func.apply(connection, v))
						return null;
				}
				return null;
			}
		});
	}
}
