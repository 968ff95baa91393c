-- Tables of the web app's listeners (namespace of DBWINameSpace, or DBNameSpace).
CREATE SCHEMA IF NOT EXISTS Utils;
CREATE SCHEMA IF NOT EXISTS Menu;
CREATE TABLE IF NOT EXISTS Utils.LockTable (sessao VARCHAR(100));
CREATE TABLE IF NOT EXISTS Menu.Usuario (id VARCHAR(50) PRIMARY KEY, numSecAtual INT);
CREATE TABLE IF NOT EXISTS Menu.UsuarioLog (idUsuario VARCHAR(50), sessao VARCHAR(100), dataHoraSaida TIMESTAMP);
