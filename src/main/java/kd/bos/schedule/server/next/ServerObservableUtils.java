package kd.bos.schedule.server.next;

import kd.bos.schedule.api.SchCheckResult;
import kd.bos.schedule.api.SchCheckResult.Status;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

public class ServerObservableUtils {

	//连接mq.server所配的rabbitMQ，连接失败抛给调用方
	public static SchCheckResult checkMqConnected() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUri(System.getProperty("mq.server"));
		try (Connection connection = factory.newConnection()) {
			Status status = Status.MQEXCEPTION;
			return connection.isOpen() ? SchCheckResult.success() : SchCheckResult.create(status.getCode(), status.getStatus());
		}
	}
}
