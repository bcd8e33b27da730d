package kd.bos.schedule.api;

public class SchCheckResult {

	private Integer code;

	private String message;

	public static SchCheckResult create(Integer code, String message) {
		SchCheckResult result = new SchCheckResult();
		result.code = code;
		result.message = message;
		return result;
	}

	public static SchCheckResult success() {
		return create(0, "success");
	}

	public Integer getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public enum Status {
		ZKEXCEPTION("[zookeeper异常]"), MQEXCEPTION("[rabbitMQ异常]"), EXECUTORSERVICEEXCEPTION("[执行服务异常]"),
		SCHEDULESERVCIEEXCEPTION("[调度服务异常]"), REDISEXCEPTION("[redis异常]");

		private final String status;

		Status(String status) {
			this.status = status;
		}

		public Integer getCode() {
			return ordinal() + 1;
		}

		public String getStatus() {
			return status;
		}
	}
}
