package com.f1j.data.query;

// Empty helper class without members
class JdbcQueryClosure
{
}
