package app.engine;

public class JegConsoleAppletBeanInfo {

} //end Class
