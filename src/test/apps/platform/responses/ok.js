/**
 * @response 200 {Greeting} all fine
 */
