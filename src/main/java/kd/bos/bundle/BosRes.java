package kd.bos.bundle;

import java.text.MessageFormat;

public class BosRes {

	//代码中的文本即默认语言的文本
	public static String get(String project, String resourceId, String description, Object... args) {
		return args.length == 0 ? description : MessageFormat.format(description, args);
	}
}
