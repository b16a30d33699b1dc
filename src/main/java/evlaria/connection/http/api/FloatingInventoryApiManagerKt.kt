package evlaria.connection.http.api
