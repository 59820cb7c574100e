/*
 * Accepts a candidate code only when no file named after it exists yet under root plus context,
 * making it a CodeHelper for the CodeGen retry loop. Every valid call stores the candidate,
 * creates the parent directories when an accepted name needs them, and counts the attempt in
 * offset. Afterwards getFilePath() and getFileName() describe the last candidate checked, which is
 * the accepted one once the loop ends. Offset is never reset, so the count of attempts builds up
 * over every call made on one instance.
 */
package kr.branezo.web.util.code;

import java.io.File;

import kr.branezo.web.exception.BizException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 신규코드를 생성하기 위한 파일정보를 조회하는 클래스
 *
 */
public class FilenameHelper implements CodeHelper {
	private static final Logger logger = LoggerFactory.getLogger(FilenameHelper.class);
	/**
	 * Limit checked in valid() before offset is incremented, so calls 1 to 11 may find their file
	 * taken and the 12th throws if its file exists too.
	 */
	private final int MAX_CNT = 10;
	
	private int offset = 0;
	private String code;
	private String fileRoot;
	private String fileContext;
	private String fileExt;
	
	public FilenameHelper(String fileRoot, String fileContext, String fileExt) {
		this.fileRoot = fileRoot;
		this.fileContext = fileContext;
		this.fileExt = fileExt;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getFileRoot() {
		return fileRoot;
	}

	public void setFileRoot(String fileRoot) {
		this.fileRoot = fileRoot;
	}

	public String getFileContext() {
		return fileContext;
	}

	public void setFileContext(String fileContext) {
		this.fileContext = fileContext;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getFilePath(String code) {
		// Root and context are joined with no separator, e.g. root "/data", context "/img", ext
		// "png", code "Ab3" gives "/data/img" + separator + "Ab3.png".
		return fileRoot + fileContext + File.separator + code + "." + fileExt;
	}
	
	public String getFilePath() {
		return this.getFilePath(this.getCode());
	}
	
	public String getFileName() {
		return code + "." + fileExt;
	}

	@Override
	public boolean valid(String code) {
		// Stored before the check so the no-argument getters report this candidate whether or not
		// it is accepted.
		this.code = code;
		boolean flag = false;
		File file = new File(this.getFilePath(code));
		
		if(!file.exists()) {
			if(!file.getParentFile().exists()) {
				// Locking on the class object makes directory creation run one at a time across
				// all instances.
				synchronized(FilenameHelper.class) {
					file.getParentFile().mkdirs();
				}
			}
			
			flag = true;
		} else {
			if(offset>MAX_CNT) {
				throw new BizException("Out of limit");
			}
			
			logger.debug("Duplicated FilenameHelper-GenCode");
		}
		// Counted on every call, accepted or not.
		offset++;
		
		return flag;
	}

	
}
