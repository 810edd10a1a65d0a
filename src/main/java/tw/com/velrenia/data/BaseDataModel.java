package tw.com.velrenia.data;

/**
 * 用來當所有資料模型的父類別.
 */
public class BaseDataModel {
}
