package kr.branezo.web.exception;

/**
 * <b>예외를 발생하는 함수 인터페이스</b>
 *
 */
@FunctionalInterface
public interface FunctionException<T, R, E extends Exception> {

    /**
     * 애플라이 기능 수행
     */
    R apply(T t) throws E;
}
